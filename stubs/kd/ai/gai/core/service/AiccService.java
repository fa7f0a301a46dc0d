// Stand-in for the engine's look-up of enabled model services (aicc_model_service rows).
package kd.ai.gai.core.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.ArrayUtils;

public class AiccService {
    public static List<String> getAiccInstanceList() {
        return enabled("llm").stream().map(r -> r.getString("llm")).collect(Collectors.toList());
    }

    public static Map<String, Object> queryLlmAiccService(String model) {
        Map<String, Object> service = new HashMap<>();
        for (DynamicObject row : enabled("llm", new QFilter("number", "=", model))) {
            service.put("number", row.getString("number"));
            service.put("name", row.getString("name"));
            service.put("llm", row.getString("llm"));
        }
        return service;
    }

    /** The enabled model services of that kind (llm, embedding, rerank, audio) that pass the filters. */
    public static List<DynamicObject> enabled(String kind, QFilter... filters) {
        return Tables.query("aicc_model_service", ArrayUtils.addAll(filters, new QFilter("kind", "=", kind), new QFilter("enable", "=", true)));
    }
}
