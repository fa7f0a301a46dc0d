// Stand-in for the engine's mapping of a root page to its chat session.
package kd.ai.gai.core.engine;

public class RootPageIdContext {
    private final String chatSessionId;

    public RootPageIdContext(String chatSessionId) { this.chatSessionId = chatSessionId; }

    public String getChatSessionId() { return chatSessionId; }
}
