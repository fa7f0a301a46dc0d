// Stand-in for the engine's extractors by node type: the non-blank text fields of the type, keyed
// "<type>.<node id, else its index>.<field>"; a node may be an array of nodes.
package kd.ai.gai.core.i18n.extractor;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NodeMLExtractorFactory {
    private static final Map<String, String> FIELDS = ImmutableMap.of("start", "name,description,welcome",
            "end", "name,description,content", "transfer", "name,description,label",
            "llm", "name,description,prompt", "reply", "name,description,content");

    public static NodeMLExtractor getExtractor(String nodeType) {
        String[] fields = FIELDS.getOrDefault(nodeType, "name,description").split(",");
        return node -> {
            Map<String, String> texts = new HashMap<>();
            int i = 0;
            for (JsonNode n : node.isArray() ? node : Collections.singletonList(node)) {
                String key = nodeType + "." + n.path("id").asText(String.valueOf(i++)) + ".";
                for (String f : fields) {
                    if (n.path(f).isTextual() && StringUtils.isNotBlank(n.path(f).asText())) {
                        texts.put(key + f, n.path(f).asText());
                    }
                }
            }
            return texts;
        };
    }
}
