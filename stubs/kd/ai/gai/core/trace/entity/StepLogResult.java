// Stand-in for the engine's result of saving a step log: the stored row's id and its chat session.
package kd.ai.gai.core.trace.entity;

public class StepLogResult {
    public long id;
    public String chatSessionId;
}
