// Stand-in for the model-service app's AiccService: its enabled embedding and rerank services.
package kd.ai.aicc.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class AiccServiceImpl {
    public List<Map<String, Object>> getEmbeddingList() { return services("embedding"); }

    public List<Map<String, Object>> getRerankList() { return services("rerank"); }

    private static List<Map<String, Object>> services(String kind) {
        return Tables.query("aicc_model_service", new QFilter("kind", "=", kind), new QFilter("enable", "=", true)).stream().map(r -> {
            Map<String, Object> service = new HashMap<>();
            service.put("number", r.getString("number"));
            service.put("llmType", r.getString("llm"));
            return service;
        }).collect(Collectors.toList());
    }
}
