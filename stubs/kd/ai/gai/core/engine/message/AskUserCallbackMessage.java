// Stand-in for the engine's pending ask-user callback of a flow: the asking process and what it needs to go on.
package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

public class AskUserCallbackMessage {
    private String chatSessionId;
    private String assistantRoundId;
    private List<String> confirmOptions;
    private long processId;
    private String userInput;
    private Map<String, String> params;

    public String getChatSessionId() { return chatSessionId; }

    public String getAssistantRoundId() { return assistantRoundId; }

    public List<String> getConfirmOptions() { return confirmOptions; }

    public long getProcessId() { return processId; }

    public String getUserInput() { return userInput; }

    public Map<String, String> getParams() { return params; }

    public void setConfirmOptions(List<String> confirmOptions) { this.confirmOptions = confirmOptions; }
}
