// Stand-in for the engine's OpenAI-style error body.
package kd.ai.gai.core.engine.openai;

public class OpenAIError {
    public final String message;
    public final String type;
    public final String param;
    public final String code;

    public OpenAIError(String message, String type, String param, String code) {
        this.message = message;
        this.type = type;
        this.param = param;
        this.code = code;
    }
}
