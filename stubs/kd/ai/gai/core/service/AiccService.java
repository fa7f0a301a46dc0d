// Stand-in for the engine's look-up of enabled LLM model services.
package kd.ai.gai.core.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class AiccService {
    private static final QFilter LLM = new QFilter("kind", "=", "llm");
    private static final QFilter ENABLED = new QFilter("enable", "=", true);

    public static List<String> getAiccInstanceList() {
        return Tables.query("aicc_model_service", LLM, ENABLED).stream().map(r -> r.getString("llm")).collect(Collectors.toList());
    }

    public static Map<String, Object> queryLlmAiccService(String model) {
        Map<String, Object> service = new HashMap<>();
        for (DynamicObject row : Tables.query("aicc_model_service", LLM, ENABLED, new QFilter("number", "=", model))) {
            service.put("number", row.getString("number"));
            service.put("name", row.getString("name"));
            service.put("llm", row.getString("llm"));
        }
        return service;
    }
}
