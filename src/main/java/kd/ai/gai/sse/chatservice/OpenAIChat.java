/*
 * Serves a chat request in the OpenAI chat-completion format over the SSE stream. run creates a
 * fresh HTTP API Context bound to the push handler, checks the request and resolves its model to
 * an LLM, then runs the handler chain through HandlerFactory. A failing result or an exception is
 * published last as an OpenAIError, and a non-streaming request gets one assembled response object
 * published last. A streaming request publishes nothing here, as the Context passed to the chain
 * carries the push handler.
 */
package kd.ai.gai.sse.chatservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.api.APIResultHelper;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.FunctionCallResponse;
import kd.ai.gai.core.domain.dto.OpenAIChatParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.OpenAIChatMessage;
import kd.ai.gai.core.engine.openai.OpenAIChatData;
import kd.ai.gai.core.engine.openai.OpenAIError;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.chat.ResponseObject;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.sse.cache.LLMTokenSSEPublisher;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpenAIChat extends AbstractSSEService {

    private final static Log logger = LogFactory.getLog(OpenAIChat.class);

    @Override
    protected void run(String requestJson, String llmPushHandler) {
        // The session id comes from this new Context, so every request starts a new conversation,
        // and the catch block can still quote the id.
        Context context = Context.create(SLIDEENV.HTTP_API, new Assistant(), llmPushHandler, "");
        String sessionId = context.getChatSessionId();
        try {
            OpenAIChatParams openAIChatParams = JSON.toJavaObject(JSON.parseObject(requestJson), OpenAIChatParams.class);
            OpenAIChatMessage openAIChatMessage = new OpenAIChatMessage();
            // verifyParams must run before the message's LLM is read, since it is what sets it;
            // both the error branch and the sync response read getLlm().
            verifyParams(openAIChatParams, openAIChatMessage);
            openAIChatMessage.setChatSessionId(sessionId);
            openAIChatMessage.setOpenAIChatParams(openAIChatParams);
            openAIChatMessage.setOriginJsonInput(requestJson);

            String requestId = APIResultHelper.buildRequestId();
            logger.info(String.format("【GPT提示-OpenAPI服务】同步调用(含对话历史)-开始，第一次会话，requestId:%s,构建 Context：%s", requestId , JSON.toJSONString(context)));

            Result result = HandlerFactory.runHandler(context, openAIChatMessage);
            // A null error code counts as success; otherwise only a code equal to OK's code does.
            // On failure the model number goes into the error's param field as a small JSON
            // object.
            if (result.getErrorCode() != null && !Objects.equals(result.getErrorCode().getCode(), GaiErrorCode.OK.getCode())){
                JSONObject param = new JSONObject();
                param.put("model", openAIChatMessage.getLlm().getNumber());
                OpenAIError error = new OpenAIError(result.getErrorCode().getMessage(), "server_error", param.toJSONString(), result.getErrorCode().getCode());
                LLMTokenSSEPublisher.pubLast(llmPushHandler, JSON.toJSONString(error));
            } else if (!openAIChatParams.getStream()){
                //同步拼装数据（openAI非流式协议类型），返回给调用方
                OpenAIChatData openAIChatData = buildSyncChatResponseData(result, sessionId,openAIChatMessage.getLlm());
                LLMTokenSSEPublisher.pubLast(llmPushHandler, JSON.toJSONString(openAIChatData));
            }
        }
        catch (Exception ex) {
            logger.error("ChatSessionId:{}, sse.chatservice.OpenAIChat:",sessionId,ex);
            // JSON parse failures get COSMIC_APP_PARAMS_INVALID and other non-KDException errors
            // get SSE_ERROR_UNKHNOW, both with a localized message naming the session id; unlike
            // the result error above, param is left null.
            ErrorCode errorCode = null;
            if (ex instanceof KDException) {
                errorCode = ((KDException)ex).getErrorCode();
            }
            else if(ex instanceof JSONException){
                errorCode = new ErrorCode(GaiErrorCode.COSMIC_APP_PARAMS_INVALID.getCode(), ResManager.loadKDString("JSON解析异常。ChatSessionId: %1$s", "OpenAIChat_0", "ai-gai-mservice", sessionId));
            }
            else {
                errorCode = new ErrorCode(GaiErrorCode.SSE_ERROR_UNKHNOW.getCode(), ResManager.loadKDString("流式接口发生异常。ChatSessionId: %1$s", "OpenAIChat_1", "ai-gai-mservice", sessionId));
            }
            OpenAIError error = new OpenAIError(errorCode.getMessage(), "server_error", null , errorCode.getCode());
            LLMTokenSSEPublisher.pubLast(llmPushHandler, JSON.toJSONString(error));
        }
    }

    /**
     * Requires a non-blank model, at least one message and a non-blank role on every message, then
     * looks the model up through AiccService, whose "llm" entry must name a known LLM; the
     * resolved LLM is stored on openAIChatMessage. Example: a service map without "llm" fails with
     * LLM_NOT_EXIST, while an unknown llm number fails with NO_LLM_4_AICC_SERVICE.
     */
    private void verifyParams(OpenAIChatParams openAIChatParams, OpenAIChatMessage openAIChatMessage) {
        //1.参数校验
        if (StringUtils.isBlank(openAIChatParams.getModel())
                || (openAIChatParams.getMessages() == null || openAIChatParams.getMessages().isEmpty())){
            GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_PARAMS_LESS);
            return;
        }
        List<OpenAIChatParams.RoleMessage> messages = openAIChatParams.getMessages();

        for(OpenAIChatParams.RoleMessage message : messages){
            String role = message.getRole();
            if (StringUtils.isBlank(role)){
                GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_PARAMS_LESS);
                return;
            }
        }

        //2.获取llm,aiccservice
        Map<String, Object> service = AiccService.queryLlmAiccService(openAIChatParams.getModel());
        if (service == null || service.isEmpty()){
            GaiExceptionUtil.throwGaiException(GaiErrorCode.LLM_NOT_EXIST);
            return;
        }
        String llmNumber = (String)service.get("llm");
        if (StringUtils.isBlank(llmNumber)){
            GaiExceptionUtil.throwGaiException(GaiErrorCode.LLM_NOT_EXIST);
            return;
        }
        LLM llm = LLM.parse(llmNumber);
        if (llm == null) {
            ErrorCode errorCode = Errors.NO_LLM_4_AICC_SERVICE(llmNumber);
            throw new KDBizException(errorCode);
        }
        openAIChatMessage.setLlm(llm);

    }

    /**
     * 同步调用时，封装openAI非流式结构返回值
     * */
    private OpenAIChatData buildSyncChatResponseData(Result result, String sessionId, LLM llm) {
        // Builds a single-choice response: id is the session id, created is whole seconds (e.g.
        // 12,345 ms gives 12), model is the LLM number, and finish_reason, llmValue, think and
        // tool_calls come from the result's data map.
        OpenAIChatData openAIChatData = new OpenAIChatData();
        Map<String, String> data = result.getData();
        openAIChatData.setId(sessionId);
        openAIChatData.setObject(ResponseObject.SYNC.getValue());
        openAIChatData.setCreated(System.currentTimeMillis() / 1000);
        openAIChatData.setModel(llm.getNumber());
        OpenAIChatData.Choice choice = new OpenAIChatData.Choice();
        choice.setFinish_reason(data.get("finish_reason"));

        String content = data.get("llmValue");
        // Blank text becomes null so the field is left out when fastjson serializes the response,
        // since it skips null values by default.
        content = StringUtils.isBlank(content) ? null : content;
        String reasoning_content = data.get("think");
        reasoning_content = StringUtils.isBlank(reasoning_content) ? null : reasoning_content;
        String toolCallStr = data.get("tool_calls");
        List<FunctionCallResponse> toolCallList = null;
        if(StringUtils.isNotBlank(toolCallStr)){
            try {
                toolCallList = JSON.parseArray(toolCallStr, FunctionCallResponse.class);
            }catch (Exception e){
                logger.error("解析 tool_calls 失败: {}", e.getMessage());
                toolCallList = new ArrayList<>(1);
            }
        }
        choice.setDelta(new OpenAIChatData.Delta(content,reasoning_content,"assistant",toolCallList));
        openAIChatData.setChoices(Lists.newArrayList(choice));
        return openAIChatData;
    }
}
