// Stand-in for the engine's step-log entry (sessionId: the numeric id of the agent session).
package kd.ai.gai.core.trace.entity;

public class StepLog {
    private String chatSessionId;
    public long sessionId;
    public String step;
    public String content;

    public String getChatSessionId() { return chatSessionId; }

    public void setChatSessionId(String chatSessionId) { this.chatSessionId = chatSessionId; }
}
