// Stand-in for the engine's prompt-call request body.
package kd.ai.gai.core.domain.dto;

import java.util.List;
import java.util.Map;

public class PromptParams {
    public boolean stream;
    public String promptNumber;
    public String input;
    public Map<String, String> varParams;
    public List<Long> repoIds;
    public int useKnowledgeTopK;
    public String sessionId;

    public boolean isStream() { return stream; }

    public String getPromptNumber() { return promptNumber; }

    public String getInput() { return input; }

    public Map<String, String> getVarParams() { return varParams; }

    public void setVarParams(Map<String, String> varParams) { this.varParams = varParams; }

    public List<Long> getRepoIds() { return repoIds; }

    public int getUseKnowledgeTopK() { return useKnowledgeTopK; }

    public String getSessionId() { return sessionId; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
}
