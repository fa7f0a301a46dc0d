/*
 * Declares the calls that the assistant chat, sidebar, file, audio and source-code code paths go
 * through. Several calls take and return JSON text rather than typed objects: assistants,
 * newSession, chat, feedBack, the string stopChat and showSideBar. The rest take ids plus maps or
 * strings. In the tests many of the void calls report back only through actions pushed to a page,
 * not through a return value. Overloads differ by trailing parameters; the shorter form fills in
 * defaults.
 */
package kd.ai.gai.mservice;

import java.util.List;
import java.util.Map;

/**
 * The main service of the GAI app: assistants, sidebar, chats, files, audio and source code.
 */
public interface GaiService {
    void selectProcessInSideBar(long processId, String rootPageId, String assistant);

    /**
     * In the tests this form runs the process without user input, so the output has no name in it.
     */
    void startProcessInSideBar(long processId, String rootPageId, Map<String, String> paramMap);

    void startProcessInSideBar(long processId, String rootPageId, Map<String, String> paramMap, String userInput);

    void sideBarInit(String rootPageId, String gaiInitConfigJson);

    String getAssistants(String params);

    String newSession(String params);

    String chat(String params);

    void feedBack(String params);

    String stopChat(String params);

    Map<String, Object> newSessionWithAgent(String params, boolean searchAgent);

    String sendChat(String chatSessionId, long skillId, Map<String, Object> userInput);

    void sendUserChat(String chatSessionId, long skillId, String userInput);

    /**
     * In the tests the shorter overload pushes a fontEndTriggerChat of "3" with sendMsg true,
     * whereas this one passes its own values through.
     */
    void sendUserChat(String chatSessionId, long skillId, String userInput, String fontendTriggerChat, boolean isSendImmediately);

    String showSideBar(String rootPageId, String gaiInitConfigJson, String chatData);

    void sendButtonCard(String chatId, String chatTraceId, String msg);

    /**
     * Unlike the one-argument stopChat, this takes ids directly and returns nothing; in the tests
     * it sets the session's flowCancelled cache entry and pushes a stopChat action with the task
     * id.
     */
    void stopChat(String chatId, String taskId, String flowId);

    Map<String, Object> getChatContext(String chatId);

    String getAudioModel();

    void saveFile(String chatSessionId, String content);

    void openAudio(String chatSessionId, String audioModelId);

    void openNewAudio(String chatSessionId, Map<String, Object> params);

    void sendMessage(String chatSessionId, String message);

    void sendReferenceBottom(String chatSessionId, String message);

    @Deprecated
    void preview(String pageId, String context);

    Map<String, Object> previewConfig(String context);

    void saveMsgFeedback(String chatSessionId, String text);

    String getChatData(String chatTraceId);

    void sendMultiButton(String chatSessionId, String msg);

    void sendMultiMsg(String chatSessionId, String msg);

    void confirmCard(String chatSessionId, List<String> confirmOptions);

    /**
     * The boolean end parameter is the only difference from the two-argument sendMultiMsg.
     */
    void sendMultiMsg(String chatSessionId, String msg, boolean end);

    Map<String, String> embeddingCheck(String llmNumber, String content, int dimension);

    Map<String, String> createSourceCode(String sourceCode, String bizType, String bizId, String desc);

    String getSourceCodeById(String bizType, String bizId);

    String showBillFormAgent(String pageId, String rootPageId, String menuData, String agentData);

    void changeConfig(String rootPageId, String gaiInitConfigJson);

    String startMaaSRequest(String chatSessionId, Map<String, String> paramMap);

    String getSourceCodeInfos(Map<Long, String> skillIdMap);
}
