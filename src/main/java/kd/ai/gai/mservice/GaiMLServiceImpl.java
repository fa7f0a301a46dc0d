/*
 * Gathers multilingual text from a flow definition into one flat map by handing each part of the
 * parsed flow to an extractor that NodeMLExtractorFactory picks by node type. The start, end and
 * transfers sections are handled first, then each element of the actions array by its own type.
 * Blank or unparseable input gives an empty map rather than an error.
 */
package kd.ai.gai.mservice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.util.JsonExtractor;
import kd.ai.gai.core.i18n.extractor.NodeMLExtractor;
import kd.ai.gai.core.i18n.extractor.NodeMLExtractorFactory;
import kd.bos.dataentity.utils.StringUtils;

public class GaiMLServiceImpl implements GaiMLService {
    @Override
    public Map<String, String> extractFlow(String flowStr) {

        // Results are merged with putAll, so when two extractors return the same key the later one
        // wins.
        Map<String, String> result = new HashMap<>(16);

        if (StringUtils.isBlank(flowStr)) {
            return result;
        }
        JsonNode flow;
        try {
            flow = JsonExtractor.parserJsonNode(flowStr);
        } catch (JsonProcessingException e) {
            return result;
        }
        // 按节点类型获取提取器再提取
        NodeMLExtractor startExtractor = NodeMLExtractorFactory.getExtractor("start");
        // Jackson's path returns a missing node instead of null when the key is absent, so each
        // extractor is called even if its section is not in the flow.
        result.putAll(startExtractor.extract(flow.path("start")));

        NodeMLExtractor endExtractor = NodeMLExtractorFactory.getExtractor("end");
        result.putAll(endExtractor.extract(flow.path("end")));

        NodeMLExtractor transferExtractor = NodeMLExtractorFactory.getExtractor("transfer");
        // The section key is plural, "transfers", while the extractor is looked up as "transfer".
        result.putAll(transferExtractor.extract(flow.path("transfers")));

        JsonNode actions = flow.path("actions");
        // When actions is missing or not an array, the text from start, end and transfers is still
        // returned.
        if (!actions.isArray()) {
            return result;
        }
        for (JsonNode action : actions) {
            // Each action's own type field selects its extractor, so actions of different kinds in
            // one flow are handled differently.
            String type = action.path("type").asText();
            NodeMLExtractor actionExtractor = NodeMLExtractorFactory.getExtractor(type);
            result.putAll(actionExtractor.extract(action));
        }
        // 合并并返回
        return result;
    }
}
