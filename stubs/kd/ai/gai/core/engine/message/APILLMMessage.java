// Stand-in for the engine's prompt-call message.
package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

public class APILLMMessage {
    public Map<String, String> paramMap;
    private long promptId;
    public String userInput;
    public boolean stream;
    private List<Long> repoIdList;
    private int useKnowledgeTopK;

    public void setParamMap(Map<String, String> paramMap) { this.paramMap = paramMap; }

    public void setPromptId(long promptId) { this.promptId = promptId; }

    public void setUserInput(String userInput) { this.userInput = userInput; }

    public void setStream(boolean stream) { this.stream = stream; }

    public void setRepoIdList(List<Long> repoIdList) { this.repoIdList = repoIdList; }

    public void setUseKnowledgeTopK(int useKnowledgeTopK) { this.useKnowledgeTopK = useKnowledgeTopK; }
}
