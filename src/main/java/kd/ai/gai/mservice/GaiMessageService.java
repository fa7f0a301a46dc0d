/*
 * Declares one call that takes a session id and message text and returns an int.
 */
package kd.ai.gai.mservice;

/**
 * Pushes messages into a live chat session.
 */
public interface GaiMessageService {
    int pushMessage(String sessionId, String message);
}
