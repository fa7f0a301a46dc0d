// Stand-in for the engine's type of a stored chat message.
package kd.ai.gai.core.enuz;

public enum ChatMessageTypeEnum {
    USER, ASSISTANT, RUNSTEP
}
