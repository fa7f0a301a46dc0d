// Stand-in for the engine's chat-completions request body.
package kd.ai.gai.core.domain.dto;

import java.util.List;

public class OpenAIChatParams {
    public String model;
    public List<RoleMessage> messages;
    public Boolean stream = false;

    public String getModel() { return model; }

    public List<RoleMessage> getMessages() { return messages; }

    public Boolean getStream() { return stream; }

    public static class RoleMessage {
        public String role;
        public String content;

        public String getRole() { return role; }
    }
}
