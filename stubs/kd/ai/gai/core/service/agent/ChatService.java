// Stand-in for the engine's agent chat: replies come from the model (not streamed), feedback is kept.
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;

public class ChatService {
    public static Result startJavaAgentChat(Context context, Message message, Map<String, String> params) {
        Result result = reply(context, message.content, params);
        if (Errors.OK.getCode().equals(result.getErrorCode().getCode())) {
            MessageService.insertMessage(context.getChatSessionId(), result.getData().get("llmValue"), "", null,
                    context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, context.messageIsEnable());
            result.getData().put("chatTraceId", context.getChatTraceId());
        }
        return result;
    }

    public static Result reply(Context context, String input, Map<String, String> params) {
        APILLMMessage message = new APILLMMessage();
        message.setUserInput(input);
        message.setParamMap(params);
        message.setStream(false);
        return HandlerFactory.runHandler(context, message);
    }

    public static void agentCancel(String chatId, long messageId) { FlowCacheData.putCache(chatId, "flowCancelled", "true"); }

    public static Feedback reportUserFeedback(Context context, Feedback feedback) {
        DynamicObject row = new DynamicObject("gai_feedback", (JSONObject) JSON.toJSON(feedback));
        row.set("sessionId", context.getChatSessionId());
        row.set("user", RequestContext.get().getCurrUserId());
        feedback.id = Tables.save(row).getLong("id");
        return feedback;
    }
}
