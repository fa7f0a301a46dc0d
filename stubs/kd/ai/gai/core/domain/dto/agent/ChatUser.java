// Stand-in for the engine's chat user, read from the host's user row.
package kd.ai.gai.core.domain.dto.agent;

public class ChatUser {
    public long id;
    public String name;
}
