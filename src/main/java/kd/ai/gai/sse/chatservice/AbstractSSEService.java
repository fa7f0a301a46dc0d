/*
 * Turns one request into a server-sent event stream: call hands the work to a pool thread and
 * returns at once, and the subclass's run feeds the stream.
 */
package kd.ai.gai.sse.chatservice;

import kd.ai.gai.core.sse.cache.LLMTokenSSEPublisher;
import kd.ai.gai.core.thread.SSEThreadPool;
import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.service.SSEService;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractSSEService implements SSEService {

    private final static Log logger = LogFactory.getLog(AbstractSSEService.class);

    @Override
    public KIterator<String> call(String requestJson) {
        //创建iterator
        String handler = LLMTokenSSEPublisher.create();
        // run executes on a pool thread that is given the RequestContext captured here; it must
        // push every result, ending with a last event, to this handler.
        SSEThreadPool.execute(()->{
            logger.info(String.format("ai-sse-thread-start, request json=%s", requestJson));
            run(requestJson, handler);
        }, RequestContext.get());
        return LLMTokenSSEPublisher.getIterator(handler);
    }

    protected abstract void run(String requestJson, String llmPushHandler);
}
