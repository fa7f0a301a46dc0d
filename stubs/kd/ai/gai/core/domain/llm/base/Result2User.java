// Stand-in for the engine's model result handed to the user.
package kd.ai.gai.core.domain.llm.base;

public class Result2User {
    private String content;

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }
}
