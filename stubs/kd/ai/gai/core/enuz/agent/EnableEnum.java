// Stand-in for the engine's enable flag of a stored message.
package kd.ai.gai.core.enuz.agent;

public enum EnableEnum {
    YES, NO
}
