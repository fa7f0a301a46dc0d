// Stand-in for the engine's action types of pushed results.
package kd.ai.gai.core.enuz;

public enum ResultActionType {
    saveFileResult, openAudio, saveMsgFeedback
}
