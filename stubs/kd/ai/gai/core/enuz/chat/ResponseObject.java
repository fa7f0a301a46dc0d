// Stand-in for the engine's values of a chat reply's "object" field.
package kd.ai.gai.core.enuz.chat;

public enum ResponseObject {
    SYNC("chat.completion"),
    STREAM("chat.completion.chunk");

    private final String value;

    ResponseObject(String value) {
        this.value = value;
    }

    public String getValue() { return value; }
}
