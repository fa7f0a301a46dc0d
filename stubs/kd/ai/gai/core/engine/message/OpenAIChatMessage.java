// Stand-in for the engine's chat-completions message.
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.domain.dto.OpenAIChatParams;
import kd.ai.gai.core.enuz.LLM;

public class OpenAIChatMessage {
    private String chatSessionId;
    private String originJsonInput;
    public OpenAIChatParams openAIChatParams;
    private LLM llm;

    public void setChatSessionId(String chatSessionId) { this.chatSessionId = chatSessionId; }

    public void setOpenAIChatParams(OpenAIChatParams openAIChatParams) { this.openAIChatParams = openAIChatParams; }

    public void setOriginJsonInput(String originJsonInput) { this.originJsonInput = originJsonInput; }

    public LLM getLlm() { return llm; }

    public void setLlm(LLM llm) { this.llm = llm; }
}
