// Stand-in for the engine's app chat API: assistants, sessions, model replies, feedback, chat objects.
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.ChatParams;
import kd.ai.gai.core.domain.dto.FeedParams;
import kd.ai.gai.core.domain.dto.NewSessionParams;
import kd.ai.gai.core.domain.dto.StopParams;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.sse.cache.LLMTokenSSEPublisher;
import kd.ai.gai.core.util.GaiLicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class GaiCosmicAppService {
    public static List<Assistant> getAssistants() {
        return Tables.query("gai_assistant", new QFilter("enable", "=", true)).stream().map(AssistantService::of).collect(Collectors.toList());
    }

    public static Map<String, Object> newSession(NewSessionParams params) {
        Assistant assistant = AssistantService.getOne(params.assistantId);
        if (assistant == null) {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_PARAMS_LESS);
        }
        Context context = Context.create(SLIDEENV.API_MSERVICE, null, null, assistant.getId(), null, null,
                SkillService.getList(assistant.getId(), null, GaiLicenseUtils.getUserBLG(RequestContext.get().getCurrUserId())));
        Map<String, Object> rs = new HashMap<>();
        rs.put("sessionId", context.getChatSessionId());
        rs.put("openingSpeech", assistant.getOpeningSpeech());
        return rs;
    }

    // The reply goes to the session's SSE channel (then closed) when one is attached, and is answered.
    public static Map<String, Object> chat(ChatParams params) {
        Context context = FlowCacheData.getContext(params.getSessionId());
        if (context == null) {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_SESSIONID_EXPIRE);
        }
        if (params.getMessage() == null || StringUtils.isEmpty(params.getMessage().getQuery())) {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_PARAMS_LESS);
        }
        Result result = ChatService.reply(context, params.getMessage().getQuery(), null);
        if (!Errors.OK.getCode().equals(result.getErrorCode().getCode())) {
            throw new KDBizException(result.getErrorCode());
        }
        Map<String, Object> reply = new HashMap<>();
        reply.put("id", context.getChatSessionId());
        reply.put("taskId", result.getData().get("task_id"));
        reply.put("content", result.getData().get("llmValue"));
        String handler = context.getLlmTokenPushHandler();
        if (handler != null) {
            context.setLlmTokenPushHandler(null);
            LLMTokenSSEPublisher.pubLast(handler, JSON.toJSONString(ResultVoHelper.buildResult("chat", reply)));
        }
        return reply;
    }

    public static void feedBack(FeedParams params) {
        DynamicObject row = new DynamicObject("gai_feedback", (JSONObject) JSON.toJSON(params));
        row.set("user", RequestContext.get().getCurrUserId());
        Tables.save(row);
    }

    public static String stopChat(StopParams params) {
        FlowCacheData.putCache(params.sessionId, "flowCancelled", "true");
        return params.sessionId;
    }

    public static void sendUserChat(String chatSessionId, long skillId, String userInput, String trigger, boolean sendImmediately) {
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context != null) {
            PushMsgService.pushResult(context, "userChat", buildChatObj(skillId, userInput, trigger, sendImmediately, context));
        }
    }

    public static JSONObject buildChatObj(long processId, String userInput, String trigger, boolean sendMsg, Context context) {
        return new JSONObject().fluentPut("id", context.getChatSessionId()).fluentPut("selectedProcessId", processId + "")
                .fluentPut("userInput", userInput).fluentPut("fontEndTriggerChat", trigger).fluentPut("sendMsg", sendMsg);
    }
}
