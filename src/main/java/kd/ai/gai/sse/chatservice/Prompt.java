/*
 * Runs the prompt named by promptNumber for an API caller over the SSE stream. run creates a
 * request id, caches a new Context under it with the push handler attached, parses and completes
 * the PromptParams, checks that the user may view prompts, then calls the prompt service with that
 * id. Only failures are published here, always as a final APILLMData marked ended; on success
 * nothing is pushed from this class, and the Context cached under chatSessionID carries the
 * handler.
 */
package kd.ai.gai.sse.chatservice;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.api.APIResultHelper;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.PromptParams;
import kd.ai.gai.core.engine.APILLMData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.sse.cache.LLMTokenSSEPublisher;
import kd.ai.gai.mservice.GaiPromptOpenAPIServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class Prompt extends AbstractSSEService {

    private final static Log logger = LogFactory.getLog(Prompt.class);

    @Override
    public void run(String requestJson, String llmPushHandler) {
        // Created outside the try so the catch block can fill and publish it; if the failure comes
        // before the stream flag and session id are set, the error event carries neither.
        APILLMData apillmData = new APILLMData();
        try {
            String chatSessionID = APIResultHelper.buildRequestId();
            Context context = Context.create(SLIDEENV.API_MSERVICE, chatSessionID, null, 0L, null, null, null);
            context.setLlmTokenPushHandler(llmPushHandler);
            // The Context is cached before parsing so it exists under chatSessionID when the
            // prompt service is later called with that id.
            FlowCacheData.putContext(chatSessionID, context);
            logger.info("new chatsession:" + chatSessionID + "; llm push handler:" + llmPushHandler);

            PromptParams promptParams = JSON.toJavaObject(JSON.parseObject(requestJson), PromptParams.class);
            verifyParams(promptParams);

            apillmData.setStream(promptParams.isStream());
            apillmData.setSessionId(chatSessionID);

            if (!validApiPermission()) {
                apillmData.setEnd(true);
                apillmData.setErrCode(GaiErrorCode.NO_PROMPT_QUERY_PERM_ERR.getCode());
                apillmData.setErrMsg(GaiErrorCode.NO_PROMPT_QUERY_PERM_ERR.getMsg());
                LLMTokenSSEPublisher.pubLast(llmPushHandler, JSON.toJSONString(apillmData));
                return;
            }

            GaiPromptOpenAPIServiceImpl promptOpenAPIService = new GaiPromptOpenAPIServiceImpl();

            Map<String, Object> result = promptOpenAPIService.syncCallUseDynamicRepoTopK(chatSessionID, promptParams.isStream(), promptParams.getPromptNumber(), promptParams.getInput(), promptParams.getVarParams(), promptParams.getRepoIds(), promptParams.getUseKnowledgeTopK());

            // A task_id inside the result's data map is copied so a following error event can
            // report it.
            if (result.containsKey("data")) {
                Map<String, Object> map = (Map<String, Object>) result.get("data");
                if (map.containsKey("task_id")) {
                    apillmData.setTaskId((String) map.get("task_id"));
                }
            }

            // errCode counts as a failure only when present, non-empty and not "0"; e.g. an
            // Integer 0 prints as "0" and is success, while "E1" publishes the final error
            // together with errMsg.
            if (result.get("errCode") != null && StringUtils.isNotEmpty(result.get("errCode").toString()) && !result.get("errCode").toString().equals("0")) {
                apillmData.setEnd(true);
                apillmData.setErrCode(result.get("errCode").toString());
                apillmData.setErrMsg(result.get("errMsg").toString());
                LLMTokenSSEPublisher.pubLast(llmPushHandler, JSON.toJSONString(apillmData));
            }
        } catch (Exception ex) {
            logger.error("sse.chatservice.Prompt:", ex);
            ErrorCode errorCode;
            if (ex instanceof KDException) {
                errorCode = ((KDException) ex).getErrorCode();
            } else {
                String sErrMessage = ex.getMessage();
                if (StringUtils.isEmpty(sErrMessage)) {
                    sErrMessage = ex.toString();
                }
                errorCode = new ErrorCode(GaiErrorCode.SSE_ERROR_UNKHNOW.getCode(), String.format(GaiErrorCode.SSE_ERROR_UNKHNOW.getMsg(), sErrMessage));
            }
            apillmData.setErrCode(errorCode.getCode());
            apillmData.setErrMsg(errorCode.getMessage());
            apillmData.setEnd(true);
            LLMTokenSSEPublisher.pubLast(llmPushHandler, JSON.toJSONString(apillmData));
        }
    }

    /**
     * Requires a prompt number and input, creates and caches a separate HTTP API Context when no
     * session id was given and stores its id on the params, and defaults varParams to an empty map
     * so the prompt service always receives a map.
     */
    private void verifyParams(PromptParams promptParams) {
        if (StringUtils.isEmpty(promptParams.getPromptNumber())) {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_PARAMS_LESS);
            return;
        }
        if (StringUtils.isEmpty(promptParams.getInput())) {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_PARAMS_LESS);
            return;
        }

        if (StringUtils.isEmpty(promptParams.getSessionId())) {
            Context context = Context.create(SLIDEENV.HTTP_API, new Assistant(), "");
            FlowCacheData.putContext(context.getChatSessionId(), context);
            promptParams.setSessionId(context.getChatSessionId());
        }
        if (promptParams.getVarParams() == null) {
            promptParams.setVarParams(new HashMap<>());
        }
    }

    /**
     * Checks view permission on the gai_prompt entity for the current user, within the app that
     * AppMetadataCache returns for "gai".
     */
    private boolean validApiPermission() {
        logger.info("接口权限验证开始");
        RequestContext requestContext = RequestContext.get();
        long currUserId = requestContext.getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("gai").getAppId();
        String entityNum = "gai_prompt";
        boolean hasRight = PermissionServiceHelper.hasViewPermission(currUserId, appId, entityNum);
        logger.info("权限验证结束，结果：{}", hasRight);
        return hasRight;
    }
}
