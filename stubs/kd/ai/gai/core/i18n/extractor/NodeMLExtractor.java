// Stand-in for the engine's extractor of a flow node's translatable texts.
package kd.ai.gai.core.i18n.extractor;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public interface NodeMLExtractor {
    Map<String, String> extract(JsonNode node);
}
