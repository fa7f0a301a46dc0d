// Stand-in for the engine's search tool response body.
package kd.ai.gai.core.agent.tool.tms.entity;

public class SearchCommonResponse {
}
