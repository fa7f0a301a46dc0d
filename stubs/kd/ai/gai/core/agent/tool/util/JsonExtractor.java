// Stand-in for the engine's JSON tree parser (Jackson).
package kd.ai.gai.core.agent.tool.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonExtractor {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static JsonNode parserJsonNode(String json) throws JsonProcessingException { return MAPPER.readTree(json); }
}
