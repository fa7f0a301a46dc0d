/*
 * Runs published prompt schemes against a language model for OpenAPI callers. The history
 * overloads chain down to syncCallUseDynamicRepoTopK, the plain history call passing null
 * knowledge repos and the repo call passing a top K of 0. That method reuses or creates a Context
 * cached under the chat session id, so calls with the same id share it. syncCall builds a fresh,
 * uncached Context each time and also records duration and error code through APIDetailService.
 * Both paths look the prompt up by number, check the licence, fill an APILLMMessage, run it
 * through HandlerFactory.runHandler and wrap the Result with MserviceResultHelper under a newly
 * generated requestId.
 */
package kd.ai.gai.mservice;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.api.APIResultHelper;
import kd.ai.gai.core.api.mservice.MserviceResultHelper;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.APIDetailService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 提示服务，基于 LLM 进行大模型交互，基于运行时发布的提示方案来执行
 * OpenAPI 实现
 */
public class GaiPromptOpenAPIServiceImpl implements GaiPromptOpenAPIService {
    private static final Log logger = LogFactory.getLog(GaiPromptOpenAPIServiceImpl.class);

    /**
     * 同步调用-含对话历史
     * @param chatSessionId 会话ID(单次调用可  消息标识)
     * @param isStream 是否流式
     * @param promptNumber 提示方案编码
     * @param input 用户输入(单次调用可  消息内容)
     * @param varParams 变量参数，用于提示词中的变量替换
     */
    @Override
    public Map<String, Object> syncCallUseHistoryMsg(String chatSessionId, boolean isStream, String promptNumber, String input, Map<String, String> varParams) {
        // 无动态知识库
        return syncCallUseDynamicRepo(chatSessionId, isStream, promptNumber, input, varParams, null);
    }

    /**
     * 功能：同步调用-含动态知识库+历史消息
     *
     * @param chatSessionId 会话ID(单次调用可  消息标识)
     * @param isStream      是否流式
     * @param promptNumber  提示方案编码
     * @param input         用户输入(单次调用可  消息内容)
     * @param varParams     变量参数，用于提示词中的变量替换
     * @param repoIds       要使用的知识库id，支持多库
     * @return Map<String, Object>
     */

    @Override
    public Map<String, Object> syncCallUseDynamicRepo(String chatSessionId, boolean isStream, String promptNumber, String input, Map<String, String> varParams, List<Long> repoIds) {
        // Delegates with useKnowledgeTopK fixed at 0 and leaves its meaning to the handler.
        return syncCallUseDynamicRepoTopK(chatSessionId, isStream, promptNumber, input, varParams, repoIds, 0);
    }


    /**
     * 功能：同步调用-含动态知识库+Top K+历史消息
     *
     * @param chatSessionId    会话ID(单次调用可  消息标识)
     * @param isStream         是否流式
     * @param promptNumber     提示方案编码
     * @param input            用户输入(单次调用可  消息内容)
     * @param varParams        变量参数，用于提示词中的变量替换
     * @param repoIds          要使用的知识库id，支持多库
     * @param useKnowledgeTopK 知识库返回结果数量
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */

    @Override
    public Map<String, Object> syncCallUseDynamicRepoTopK(String chatSessionId, boolean isStream, String promptNumber, String input, Map<String, String> varParams, List<Long> repoIds, int useKnowledgeTopK) {
        String requestId = APIResultHelper.buildRequestId();
        String historyDesc = ResManager.loadKDString("含对话历史", "GaiPromptOpenAPIServiceImpl_15173182", "ai-gai-mservice");
        String repoHistoryDesc = ResManager.loadKDString("动态知识库+含对话历史", "GaiPromptOpenAPIServiceImpl_15173181", "ai-gai-mservice");
        // The label only appears in log lines; a null repoIds picks the history label, while an
        // empty list still picks the repo label.
        String opDesc = repoIds == null ? historyDesc : repoHistoryDesc;
        // With no session id the new requestId becomes the session id, so a first call opens a
        // session keyed by that requestId.
        if (StringUtils.isEmpty(chatSessionId)) {
            chatSessionId = requestId;
            logger.info("【GPT提示-OpenAPI服务】同步调用({})-开始，第一次会话，chatSessionId为空，初始化:{}", opDesc, chatSessionId);
        }
        // A Context found in the cache is reused, which is how later calls with the same
        // chatSessionId share conversation history.
        Context context = FlowCacheData.getContext(chatSessionId);
        if (Objects.isNull(context)) {
            context = Context.create(SLIDEENV.API_MSERVICE, chatSessionId, null, 0L, null, null, null);
            //缓存当前会话的Context
            FlowCacheData.putContext(chatSessionId, context);
            logger.info(String.format("【GPT提示-OpenAPI服务】同步调用(含对话历史)-开始，第一次会话，requestId:%s,构建 Context：%s", requestId, JSON.toJSONString(context)));
        }
        // Only the id of the prompt matched by number is used; an unknown number returns an error
        // result rather than throwing.
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "id,name", new QFilter[]{new QFilter("number", "=", promptNumber)});
        if (Objects.isNull(prompt)) {
            return MserviceResultHelper.buildErr(requestId, GaiErrorCode.PRAMPT_NO_EXIET_ERROR);
        }
        long promptId = prompt.getLong("id");

        //判断许可
        GPTLicenseHelper.checkLic("gai_prompt", promptId);
        APILLMMessage message = new APILLMMessage();
        message.setParamMap(varParams);
        message.setPromptId(promptId);
        message.setUserInput(input);
        message.setStream(isStream);
        // Null repoIds from the history overload are passed through unchanged.
        message.setRepoIdList(repoIds);
        message.setUseKnowledgeTopK(useKnowledgeTopK);
        Result result = HandlerFactory.runHandler(context, message);
        logger.info("【GPT提示-OpenAPI服务】同步调用({})-结束，requestId: {},LLM 结果：{}", opDesc, requestId, JSON.toJSONString(result));
        return MserviceResultHelper.build(requestId, result);
    }


    /**
     * 同步调用
     */
    @Override
    public Map<String, Object> syncCall(boolean isStream, String promptNumber, String input, Map<String, String> varParams) {
        // Start time for the duration recorded after the model call.
        long startTime = System.currentTimeMillis();
        String requestId = APIResultHelper.buildRequestId();
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "id,name", new QFilter[]{new QFilter("number", "=", promptNumber)});
        if (Objects.isNull(prompt)) {
            return MserviceResultHelper.buildErr(requestId, GaiErrorCode.PRAMPT_NO_EXIET_ERROR);
        }
        long promptId = prompt.getLong("id");

        //判断许可
        GPTLicenseHelper.checkLic("gai_prompt", promptId);
        APILLMMessage message = new APILLMMessage();
        message.setParamMap(varParams);
        message.setPromptId(promptId);
        message.setUserInput(input);
        message.setStream(isStream);
        // A new Context is built on every call and never cached, so separate syncCall calls share
        // no conversation history.
        Context context = Context.create(SLIDEENV.API_MSERVICE, 0L, null, null, null, null);
        Result result = HandlerFactory.runHandler(context, message);
        logger.info(String.format("【GPT提示-OpenAPI服务】同步调用(含对话历史)-结束，requestId: %s,LLM 结果：%s", requestId, JSON.toJSONString(result)));
        // The duration is end time minus start time in milliseconds, so a call started at 1000 and
        // finished at 1750 records 750. This record is written only after the handler has run; the
        // unknown-prompt return above skips it.
        APIDetailService.insert("002", System.currentTimeMillis() - startTime, result.getErrorCode().getCode(), context.getChatSessionId());
        return MserviceResultHelper.build(requestId, result);
    }

}
