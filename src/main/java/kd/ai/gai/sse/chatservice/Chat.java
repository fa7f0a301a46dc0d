/*
 * Runs a chat turn for an existing session. run parses the ChatParams JSON, finds the session's
 * cached Context, attaches the push handler to it and writes it back, validates the request, then
 * forwards it to the chat service. Any exception becomes one error result published as the last
 * event on the same handler, so the caller's stream ends even when the session is gone.
 */
package kd.ai.gai.sse.chatservice;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.ChatParams;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.service.ForwardMessageService;
import kd.ai.gai.core.service.GaiCosmicAppService;
import kd.ai.gai.core.sse.cache.LLMTokenSSEPublisher;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Chat extends AbstractSSEService {

    private final static Log logger = LogFactory.getLog(Chat.class);

    /**
     * Rejects the request unless the session exists, belongs to the current user, carries a
     * message with a non-empty query, and names either no skill or one from the session's skill
     * list. It expects run to have already found a non-null Context for this session.
     */
    private void verifyParams(ChatParams chatParams) {
        //1.参数校验
        if (StringUtils.isEmpty(chatParams.getSessionId())) {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_PARAMS_LESS);
            return;
        }
        //2.检查 会话ID，如果不存在则说明已经失效
        //如果不存在，那么抛出异常
        Context context = FlowCacheData.getContext(chatParams.getSessionId() );
        if (StringUtils.isBlank(context.getChatSessionId())) {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_SESSIONID_EXPIRE);
            return;
        }
        //校验会话的所有者
        if (context.getUserId() != RequestContext.get().getCurrUserId() ) {
            throw new KDBizException(Errors.getASSISTANT_USER_ERROR());
        }
        ChatParams.Message message = chatParams.getMessage();
        if (message == null) {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_PARAMS_LESS);
            return;
        }
        //3.确定是否在技能列表中
        String skillId = message.getSkillId();
        // The skill check applies only when a skill id is given and the session has a non-empty
        // skill list; with a null or empty list any skill id passes. Example: skill s2 against
        // list [s1, s3] matches nothing and fails with COSMIC_APP_PARAMS_PERMISSION.
        if (!StringUtils.isEmpty(skillId)) {
            List<Skill> skillList = context.getSkillList();
            if (skillList!=null && !skillList.isEmpty()) {
                List<Skill> matchedSkills = skillList.stream().filter(v -> skillId.equals(v.getId())).collect(Collectors.toList());
                if (matchedSkills.isEmpty()) {
                    GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_PARAMS_PERMISSION);
                    return;
                }
            }
        }
        //4.确定不为空
        if (StringUtils.isEmpty(message.getQuery())) {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_PARAMS_LESS);
        }
    }

    @Override
    public void run(String requestJson, String llmPushHandler) {
        String chatSessionId = null;
        try {
            ChatParams chatParams = JSON.parseObject(requestJson, ChatParams.class);
            chatSessionId = chatParams.getSessionId();
            Context context = FlowCacheData.getContext(chatSessionId);
            if (Objects.isNull(context)) {
                GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_SESSIONID_EXPIRE);
                return;
            }
            //从sessionId=>context，把handler挂在上面，在后续handler中就可以获取并完成流式的推送
            context.setLlmTokenPushHandler(llmPushHandler);
            FlowCacheData.putContext(chatSessionId, context);
            // This JSON check runs after the handler is attached and after the parse above, so a
            // body the parser rejects has already landed in the catch block as a general error.
            if (!StrUtils.isValidJSONObject(requestJson)) {
                GaiExceptionUtil.throwGaiException(GaiErrorCode.COSMIC_APP_PARAMS_INVALID);
                return;
            }
            verifyParams(chatParams);
            ForwardMessageService.setSessionInstanceId(chatSessionId);
            GaiCosmicAppService.chat(chatParams);
        }
        catch (Exception ex) {
            logger.error("sse.chatservice.chat:", ex);
            // chatSessionId stays null if parsing failed, and the lookup may find nothing; an
            // empty Context is then used so buildErrMsg can still run.
            Context context = FlowCacheData.getContext(chatSessionId);
            if (context == null) {//发生异常时，需要快速给个返回消息
                context = new Context();
            }
            Map<String, Object> errResult;
            if (ex instanceof KDException) {
                errResult = ResultVoHelper.buildErrMsg(((KDException)ex).getErrorCode(), chatSessionId, context);
            }
            else {
                // Errors other than KDException are wrapped in SSE_ERROR_UNKHNOW with their
                // message, or with toString() when it is empty, e.g. a NullPointerException
                // without a message gives its class name.
                String sErrMessage = ex.getMessage();
                if(StringUtils.isEmpty(sErrMessage)){
                    sErrMessage = ex.toString();
                }
                ErrorCode errorCode = new ErrorCode(GaiErrorCode.SSE_ERROR_UNKHNOW.getCode(), String.format(GaiErrorCode.SSE_ERROR_UNKHNOW.getMsg(), sErrMessage));
                errResult = ResultVoHelper.buildErrMsg(errorCode, chatSessionId, context);
            }
            LLMTokenSSEPublisher.pubLast(llmPushHandler, JSON.toJSONString(errResult));
        }
    }
}
