// Stand-in for the engine's session channels.
package kd.ai.gai.core.enuz;

public enum SLIDEENV {
    EMBEDDED, API_MSERVICE, HTTP_API
}
