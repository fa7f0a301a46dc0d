// Stand-in for the engine's common tool-call request.
package kd.ai.gai.core.domain.dto.agent;

public class BaseAPI {
    private Long toolId;

    public Long getToolId() { return toolId; }

    public void setToolId(Long toolId) { this.toolId = toolId; }
}
