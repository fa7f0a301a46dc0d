// Stand-in for the engine's purpose of an uploaded file.
package kd.ai.gai.core.enuz.agent;

public enum PurposeEnum {
    USER;

    public String getId() { return name().toLowerCase(); }
}
