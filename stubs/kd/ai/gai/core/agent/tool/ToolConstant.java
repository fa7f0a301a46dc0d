// Stand-in for the engine's agent tool constants.
package kd.ai.gai.core.agent.tool;

public class ToolConstant {
    public static enum ToolType {
        THIRD_OPENAPI, COSMIC_ACTION, INTERNAL_MCP, RESTFUL_API, MCP_TOOL, AGENT_PRESET;

        public String getType() { return name().toLowerCase(); }
    }
}
