/*
 * Declares two calls: one returns the model list as a string built from two string parameters, the
 * other takes a task id and returns nothing.
 */
package kd.ai.gai.mservice;

/**
 * Lists the models that can be called and records the token usage of model-call tasks.
 */
public interface GaiLlmService {
    String getActiveLlmList(String requestParams, String bizParams);

    void updateTaskTokens(Long taskId);
}
