// Stand-in for the engine's pending ask-user callback of a flow.
package kd.ai.gai.core.engine.message;

import java.util.List;

public class AskUserCallbackMessage {
    private String chatSessionId;
    private String assistantRoundId;
    private List<String> confirmOptions;

    public String getChatSessionId() { return chatSessionId; }

    public String getAssistantRoundId() { return assistantRoundId; }

    public List<String> getConfirmOptions() { return confirmOptions; }

    public void setConfirmOptions(List<String> confirmOptions) { this.confirmOptions = confirmOptions; }
}
