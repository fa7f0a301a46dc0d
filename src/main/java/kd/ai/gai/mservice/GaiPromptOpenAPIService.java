/*
 * Declares four prompt calls whose parameter lists grow step by step. The plain call has no chat
 * session. The history call adds a chat session id. The repo call adds a list of repo ids, and the
 * top-K call adds an int limit to that. All return a string-keyed map.
 */
package kd.ai.gai.mservice;

import java.util.List;
import java.util.Map;

/**
 * Calls published prompts on the LLM, optionally with history, knowledge repos and top K.
 */
public interface GaiPromptOpenAPIService {
    Map<String, Object> syncCallUseHistoryMsg(String chatSessionId, boolean isStream, String promptNumber, String input, Map<String, String> varParams);

    Map<String, Object> syncCallUseDynamicRepo(String chatSessionId, boolean isStream, String promptNumber, String input, Map<String, String> varParams, List<Long> repoIds);

    Map<String, Object> syncCallUseDynamicRepoTopK(String chatSessionId, boolean isStream, String promptNumber, String input, Map<String, String> varParams, List<Long> repoIds, int useKnowledgeTopK);

    Map<String, Object> syncCall(boolean isStream, String promptNumber, String input, Map<String, String> varParams);
}
