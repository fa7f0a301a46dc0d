// Stand-in for the engine's request body of the newSession call.
package kd.ai.gai.core.domain.dto;

public class NewSessionParams {
    public long assistantId;
}
