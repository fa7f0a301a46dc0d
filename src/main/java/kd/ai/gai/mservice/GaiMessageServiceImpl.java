/*
 * Forwards a JSON message into a running flow session: it finds the Context cached for the session
 * id, checks the session's cancel flag, checks the message and passes it to PushMsgService. The
 * return code is 0 when the message was pushed and 9 when the flow was cancelled. Session checks
 * come before message checks, so a cancelled session returns 9 even if the message is empty.
 */
package kd.ai.gai.mservice;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.httpsse.utils.StringUtils;

public class GaiMessageServiceImpl implements GaiMessageService {

    /**
     * Return codes for callers: SUCCESS when the message is handed on, STOP_GENERATING when the
     * session's flow was cancelled.
     */
    private final static int SUCCESS = 0;
    private final static int STOP_GENERATING = 9;

    @Override
    public int pushMessage(String sessionId, String message) {
        //从缓存池中根据sessionId获取对应的Context
        if (StringUtils.isEmpty(sessionId)) {
            throw new IllegalArgumentException("sessionId is null");
        }
        Context context = FlowCacheData.getContext(sessionId);
        if (context == null) {
            // A session with no cached Context is reported as expired through GaiExceptionUtil.
            GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_SESSIONID_EXPIRE);
        }
        // 判断是否停止生成
        if (isStopGenerating(sessionId)) {
            return STOP_GENERATING;
        }
        if (StringUtils.isEmpty(message)) {
            throw new IllegalArgumentException("message is null");
        }
        Map<String, Object> messageObj = JSON.parseObject(message);
        // Only the presence of the actionList key is checked here; its contents are passed on
        // unchanged.
        if (!messageObj.containsKey("actionList")) {
            throw new IllegalArgumentException("message not contains Key : actionList");
        }
        PushMsgService.doPush(context,messageObj);
        return SUCCESS;
    }

    /**
     * 判断是否停止生成
     * @param sessionId 会话ID
     * @return 是否停止生成
     */
    private boolean isStopGenerating(String sessionId) {
        // 判断缓存中是否存在停止生成的标识
        String stopFlag = FlowCacheData.getCache(sessionId, "flowCancelled");
        // Only the exact string "true" counts as cancelled; an absent flag or any other value lets
        // the push go ahead.
        return "true".equals(stopFlag);
    }
}
