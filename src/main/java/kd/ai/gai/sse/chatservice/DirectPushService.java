/*
 * Pushes one message straight into an existing chat session. run reads sessionId, message and
 * traceId from the request, binds the trace id to the current RequestContext, and hands the parsed
 * message to PushMsgService with the session's cached Context. Each outcome is reported as a small
 * JSON map with an errorCode, "0" on success, and finish in the finally block always closes the
 * stream.
 */
package kd.ai.gai.sse.chatservice;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.sse.cache.LLMTokenSSEPublisher;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DirectPushService extends AbstractSSEService {

    private final static Log log = LogFactory.getLog(DirectPushService.class);
    @Override
    protected void run(String requestJson, String llmPushHandler) {
        try{
            // The map is untyped, so a sessionId, message or traceId that is not a JSON string
            // fails the implicit String cast on the reads below, e.g. a message sent as a nested
            // object, and is reported as GAI-PUSH-SERVER-0003.
            Map<String, String> requestMap = JSON.parseObject(requestJson, Map.class);
            // 获取sessionId
            String sessionId = requestMap.get("sessionId");
            // 获取message
            String messageStr = requestMap.get("message");

            String traceId = requestMap.get("traceId");

            if (sessionId == null || messageStr == null){
                log.error("sessionId or message is null");
                Map<String,String> errorMessage = new HashMap<>();
                errorMessage.put("errorCode","GAI-PUSH-SERVER-0001");
                errorMessage.put("errorMessage","sessionId or message is null");
                LLMTokenSSEPublisher.pubLast(llmPushHandler, JSON.toJSONString(errorMessage));
                return;
            }
            Context context = FlowCacheData.getContext(sessionId);
            if (context == null){
                Map<String,String> errorMessage = new HashMap<>();
                errorMessage.put("errorCode","GAI-PUSH-SERVER-0002");
                errorMessage.put("errorMessage","context is null");
                LLMTokenSSEPublisher.pub(llmPushHandler, JSON.toJSONString(errorMessage));
                return;
            }
            // The trace id is set on this pool thread's RequestContext and bound to the thread
            // before the push, so code called from doPush sees it.
            RequestContext rc = RequestContext.get();
            rc.setTraceId(traceId);
            RequestContextThreadBinder.bind(rc);
            Map<String,Object> messageObj = JSON.parseObject(messageStr, Map.class);
            PushMsgService.doPush(context, messageObj);
            Map<String,String> retMessage = new HashMap<>();
            retMessage.put("errorCode","0");
            LLMTokenSSEPublisher.pub(llmPushHandler, JSON.toJSONString(retMessage));
        }catch (Exception e){
            log.error(e.getMessage(),e);
            Map<String,String> errorMessage = new HashMap<>();
            // Business exceptions keep their own error code and message; anything else uses
            // GAI-PUSH-SERVER-0003 with the exception message, which can be null.
            if (e instanceof KDBizException){
                KDBizException kdException = (KDBizException)e;
                errorMessage.put("errorCode",kdException.getErrorCode().getCode());
                errorMessage.put("errorMessage",kdException.getMessage());
            }else {
                errorMessage.put("errorCode","GAI-PUSH-SERVER-0003");
                errorMessage.put("errorMessage",e.getMessage());
            }
            LLMTokenSSEPublisher.pub(llmPushHandler, JSON.toJSONString(errorMessage));
        }finally {
            LLMTokenSSEPublisher.finish(llmPushHandler);
        }
    }
}
