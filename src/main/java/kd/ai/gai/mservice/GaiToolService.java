/*
 * Declares a single call that takes JSON parameter text and returns a string.
 */
package kd.ai.gai.mservice;

/**
 * Agent tool calls.
 */
public interface GaiToolService {
    String call(String paramsJson);
}
