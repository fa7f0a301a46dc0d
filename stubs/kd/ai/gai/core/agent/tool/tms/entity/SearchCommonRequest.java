// Stand-in for the engine's search tool request body.
package kd.ai.gai.core.agent.tool.tms.entity;

public class SearchCommonRequest {
}
