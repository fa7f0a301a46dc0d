// Stand-in for the engine's chat-completion reply body (whole or one streamed chunk).
package kd.ai.gai.core.engine.openai;

import java.util.List;

import kd.ai.gai.core.domain.dto.FunctionCallResponse;

public class OpenAIChatData {
    public String id;
    public String object;
    public long created;
    public String model;
    public List<Choice> choices;

    public void setId(String id) { this.id = id; }

    public void setObject(String object) { this.object = object; }

    public void setCreated(long created) { this.created = created; }

    public void setModel(String model) { this.model = model; }

    public void setChoices(List<Choice> choices) { this.choices = choices; }

    public static class Choice {
        public String finish_reason;
        public Delta delta;

        public void setFinish_reason(String finish_reason) { this.finish_reason = finish_reason; }

        public void setDelta(Delta delta) { this.delta = delta; }
    }

    public static class Delta {
        public final String content;
        public final String reasoning_content;
        public final String role;
        public final List<FunctionCallResponse> tool_calls;

        public Delta(String content, String reasoning_content, String role, List<FunctionCallResponse> tool_calls) {
            this.content = content;
            this.reasoning_content = reasoning_content;
            this.role = role;
            this.tool_calls = tool_calls;
        }
    }
}
