// Stand-in for the engine's supported models: one plain constant per model type, two chat models.
package kd.ai.gai.core.enuz;

public enum LLM {
    GENERAL_CHAT("chat", "通用对话模型", ModelType.LLM),
    LONG_CHAT("chat-long", "长文本对话模型", ModelType.LLM),
    GENERAL_EMBEDDING("embedding", "通用向量模型", ModelType.EMBEDDING),
    GENERAL_RERANK("rerank", "通用重排模型", ModelType.RERANK),
    GENERAL_AUDIO("audio", "通用语音模型", ModelType.AUDIO);

    /** Kind of model. */
    public enum ModelType {
        LLM, EMBEDDING, RERANK, AUDIO
    }

    private final String number;
    private final String name;
    private final ModelType modelType;

    LLM(String number, String name, ModelType modelType) {
        this.number = number;
        this.name = name;
        this.modelType = modelType;
    }

    /** The model of that number, or null for an unknown one. */
    public static LLM parse(String number) {
        for (LLM llm : values()) {
            if (llm.number.equals(number)) {
                return llm;
            }
        }
        return null;
    }

    public String getNumber() { return number; }

    public String getName() { return name; }

    public ModelType getModelType() { return modelType; }

    public boolean isActive() { return true; }
}
