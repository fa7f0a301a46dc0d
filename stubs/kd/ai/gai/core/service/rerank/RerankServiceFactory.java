// Stand-in for the engine's rerank executors: chunks scored by the share of query words they hold.
package kd.ai.gai.core.service.rerank;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.enuz.LLM;
import kd.bos.exception.ErrorCode;

public class RerankServiceFactory {
    public static RerankService getExecutor(LLM llm) {
        return message -> {
            if (llm.getModelType() != LLM.ModelType.RERANK) {
                ErrorCode error = Errors.NO_LLM_4_AICC_SERVICE(llm.getNumber());
                return new ResultRerank(error.getCode(), error.getMessage(), null, null);
            }
            List<String> queryWords = HandlerFactory.words(message.query);
            Set<String> query = new HashSet<>(queryWords);
            List<RerankChunk> chunks = message.chunkList == null ? new ArrayList<>() : new ArrayList<>(message.chunkList);
            int tokens = queryWords.size();
            for (RerankChunk chunk : chunks) {
                List<String> words = HandlerFactory.words(chunk.content);
                tokens += words.size();
                // The score here is the share of distinct query words that the chunk holds (2 of 4
                // gives 0.5), not a score from a model as a real rerank executor gives.
                chunk.score = words.stream().distinct().filter(query::contains).count() / Math.max(1.0, query.size());
            }
            chunks.sort(Comparator.comparingDouble((RerankChunk c) -> -c.score));
            long taskId = HandlerFactory.newTask(llm, tokens, 0);
            return new ResultRerank(GaiErrorCode.OK.getCode(), GaiErrorCode.OK.getMsg(), message.topN > 0 && message.topN < chunks.size() ? chunks.subList(0, message.topN) : chunks, taskId);
        };
    }
}
