// Stand-in for the engine's result of saving an event log: the stored row's id and its chat session.
package kd.ai.gai.core.trace.entity;

public class EventLogResult {
    public long id;
    public String chatSessionId;
}
