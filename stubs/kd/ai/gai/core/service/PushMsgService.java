// Stand-in for the engine's push service: hands each message to the host's push channel for the
// context's page (its assistant page, else its root page, else its session id).
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class PushMsgService {
    private static final Log log = LogFactory.getLog(PushMsgService.class);

    public static void doPush(Context context, Map<String, Object> data) {
        push(ObjectUtils.firstNonNull(context.getAssistantPageId(), context.getRootPageId(), context.getChatSessionId()), data);
    }

    public static void pushChat(Context context, String taskId, String assistant, Map<String, Object> params) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", context.getChatSessionId());
        data.put("taskId", taskId);
        data.put("assistant", assistant);
        data.put("params", params);
        pushResult(context, "chat", data);
    }

    public static void pushChangeConfig(Context context, GaiInitConfig config) { pushResult(context, "changeConfig", config); }

    public static void pushErrMsg(Context context, String code, String message) {
        if (context == null) {
            log.error("no session for error {}: {}", code, message);
            return;
        }
        doPush(context, ResultVoHelper.buildErrMsg(new ErrorCode(code, message), context.getChatSessionId(), context));
    }

    public static void pushResult(Context context, String actionType, Object data) {
        doPush(context, ResultVoHelper.buildResult(actionType, data));
    }

    public static void pushWSData(String assistantPageId, String rootPageId, String controlId, Map<String, Object> data) {
        Map<String, Object> wsData = new HashMap<>();
        wsData.put("controlId", controlId);
        wsData.put("data", data);
        push(ObjectUtils.firstNonNull(assistantPageId, rootPageId), ResultVoHelper.buildResult("wsData", wsData));
    }

    public static void pushWaitingDone(Context context) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", context.getChatSessionId());
        pushResult(context, "waitingDone", data);
    }

    private static void push(String pageId, Map<String, Object> data) {
        PushServiceHelper.push(new PushMessage(PushMessageRange.RootPage, pageId, JSON.toJSONString(data)));
    }
}
