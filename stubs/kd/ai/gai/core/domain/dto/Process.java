// Stand-in for the engine's process definition.
package kd.ai.gai.core.domain.dto;

public class Process {
    private final long id;

    public Process(long id) { this.id = id; }

    public long getId() { return id; }
}
