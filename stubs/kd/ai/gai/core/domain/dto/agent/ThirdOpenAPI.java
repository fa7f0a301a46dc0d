// Stand-in for the engine's third-party API tool request.
package kd.ai.gai.core.domain.dto.agent;

public class ThirdOpenAPI extends BaseAPI {
    private String chatSessionId;
    private Long runId;

    public void setChatSessionId(String chatSessionId) { this.chatSessionId = chatSessionId; }

    public void setRunId(Long runId) { this.runId = runId; }
}
