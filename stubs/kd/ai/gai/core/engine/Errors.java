// Stand-in for the engine's error codes.
package kd.ai.gai.core.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class Errors {
    public static final ErrorCode OK = new ErrorCode("0", "OK");

    public static ErrorCode getMSERVICE_NO_ROOT_PAGE_ID() { return code("ai.gai.mservice.001", "缺少根页面ID。", "Errors_0"); }

    public static ErrorCode getMSERVICE_NO_CHAT_SESSION_ID() { return code("ai.gai.mservice.002", "根页面没有对应的会话。", "Errors_1"); }

    public static ErrorCode getM_SERVICE_ERROR() { return code("ai.gai.mservice.003", "微服务参数错误。", "Errors_2"); }

    public static ErrorCode getSIDEBAR_LOADING_MSG() { return code("ai.gai.mservice.004", "侧边栏加载中，请稍后再试。", "Errors_3"); }

    public static ErrorCode getINPUT_NOT_EMPTY_ERROR() { return code("ai.gai.mservice.005", "输入不能为空。", "Errors_4"); }

    public static ErrorCode getASSISTANT_USER_ERROR() { return code("ai.gai.mservice.006", "会话不属于当前用户。", "Errors_5"); }

    public static ErrorCode startSkillError(String message) {
        return new ErrorCode("ai.gai.mservice.007", ResManager.loadKDString("技能启动失败：%1$s", "Errors_6", "ai-gai-core", message));
    }

    public static ErrorCode NO_LLM_4_AICC_SERVICE(String llmNumber) {
        return new ErrorCode("ai.gai.mservice.008", ResManager.loadKDString("模型服务没有可用的大模型：%1$s", "Errors_7", "ai-gai-core", llmNumber));
    }

    private static ErrorCode code(String code, String text, String resourceId) {
        return new ErrorCode(code, ResManager.loadKDString(text, resourceId, "ai-gai-core"));
    }
}
