// Stand-in for the engine's user feedback on a message.
package kd.ai.gai.core.domain.dto.agent;

public class Feedback {
    public long id;
    public String messageId;
    public String type;
    private String content;

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }
}
