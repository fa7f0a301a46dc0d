// Stand-in for the engine's request body of the stopChat call.
package kd.ai.gai.core.domain.dto;

public class StopParams {
    public String sessionId;
}
