// Stand-in for the engine's request body of the feedBack call (its fields become the feedback row).
package kd.ai.gai.core.domain.dto;

public class FeedParams {
    public String sessionId;
    public String taskId;
    public String type;
    public String content;
}
