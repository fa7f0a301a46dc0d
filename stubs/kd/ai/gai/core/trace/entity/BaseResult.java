// Stand-in for the engine's generic call result.
package kd.ai.gai.core.trace.entity;

public class BaseResult {
    public static final String FAILED = "1";
}
