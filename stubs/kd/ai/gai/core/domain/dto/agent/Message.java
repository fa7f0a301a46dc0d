// Stand-in for the engine's stored chat message (a gai_message row).
package kd.ai.gai.core.domain.dto.agent;

public class Message {
    public long id;
    public String chatSessionId;
    public String chatTraceId;
    public String content;
    public String skillId;
    public String type;
    public String enable;
}
