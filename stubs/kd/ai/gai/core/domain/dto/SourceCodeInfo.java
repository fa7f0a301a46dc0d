// Stand-in for the engine's stored source code record; its name holds the code.
package kd.ai.gai.core.domain.dto;

public class SourceCodeInfo {
    private final String name;

    public SourceCodeInfo(String name) { this.name = name; }

    public String getName() { return name; }
}
