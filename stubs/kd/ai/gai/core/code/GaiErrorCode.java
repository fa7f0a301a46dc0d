// Stand-in for the engine's error codes with messages.
package kd.ai.gai.core.code;

public enum GaiErrorCode {
    OK("0", "成功"),
    COSMIC_APP_PARAMS_LESS("ai.gai.app.001", "缺少必填参数。"),
    COSMIC_APP_SESSIONID_EXPIRE("ai.gai.app.002", "会话不存在或已失效。"),
    COSMIC_APP_PARAMS_PERMISSION("ai.gai.app.003", "无权使用该技能。"),
    COSMIC_APP_PARAMS_INVALID("ai.gai.app.004", "参数不是合法的JSON对象。"),
    SSE_ERROR_UNKHNOW("ai.gai.sse.001", "流式接口发生未知异常：%s"),
    LLM_NOT_EXIST("ai.gai.llm.001", "模型不存在。"),
    NO_PROMPT_QUERY_PERM_ERR("ai.gai.prompt.001", "无提示方案查询权限。"),
    PRAMPT_NO_EXIET_ERROR("ai.gai.prompt.002", "提示方案不存在。"),
    RAG_REPO_PARAMS_ERR("ai.gai.rag.001", "知识库参数错误。");

    private final String code;
    private final String msg;

    GaiErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() { return code; }

    public String getMsg() { return msg; }
}
