// Stand-in for the engine's event-log entry.
package kd.ai.gai.core.trace.entity;

public class EventLog {
    private String chatSessionId;
    public String event;
    public String content;

    public String getChatSessionId() { return chatSessionId; }

    public void setChatSessionId(String chatSessionId) { this.chatSessionId = chatSessionId; }
}
