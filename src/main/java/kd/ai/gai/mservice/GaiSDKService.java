/*
 * Declares three SDK calls: two take a request string and return maps, and one takes a session id
 * and an assistant id.
 */
package kd.ai.gai.mservice;

import java.util.Map;

/**
 * SDK entry points: embedding, rerank and sessions.
 */
public interface GaiSDKService {
    Map<String, Object> embedding(String requestParam);

    Map<String, String> rerank(String requestParam);

    String getOrCreateSession(String sessionId, long assistantId);
}
