// Stand-in for the engine's embedding executors: hashed bag-of-words vectors, normalised.
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EmbeddingServiceFactory {
    public static EmbeddingService getExecutor(LLM llm, VectorMetricType metricType) {
        return new EmbeddingService() {
            private int dimension = 16;

            @Override
            public void setDimension(int dimension) { this.dimension = dimension; }

            @Override
            public void resultParse(Result2User result) {
                ErrorCode error = check();
                if (error != null) {
                    throw new KDBizException(error);
                }
                JSONArray vector;
                try {
                    vector = JSON.parseArray(result.getContent());
                } catch (RuntimeException e) {
                    vector = null;
                }
                if (vector == null || vector.size() != dimension || !vector.stream().allMatch(v -> v instanceof Number)) {
                    throw new KDBizException(ResManager.loadKDString("返回内容不是%1$s维的数值向量。", "EmbeddingServiceFactory_0", "ai-gai-core", dimension));
                }
            }

            @Override
            public Result4Embedding embedding(List<String> texts) {
                ErrorCode error = check();
                if (error != null) {
                    return new Result4Embedding(error.getCode(), error.getMessage(), null, 0, null);
                }
                List<List<Double>> vectors = new ArrayList<>();
                int tokens = 0;
                for (String text : texts == null ? Collections.<String>emptyList() : texts) {
                    List<String> words = HandlerFactory.words(text);
                    tokens += words.size();
                    double[] counts = new double[dimension];
                    // In this stub each word adds one to the bucket its hash picks, and the counts
                    // are then scaled to unit length (counts 2 and 1 give about 0.894 and 0.447),
                    // with no model call, whereas a real embedding executor gets the vector from
                    // the configured embedding model.
                    words.forEach(w -> counts[Math.floorMod(w.hashCode(), dimension)]++);
                    double norm = Math.sqrt(Math.max(1, Arrays.stream(counts).map(c -> c * c).sum()));
                    List<Double> vector = new ArrayList<>();
                    for (double c : counts) {
                        vector.add(c / norm);
                    }
                    vectors.add(vector);
                }
                long taskId = HandlerFactory.newTask(llm, tokens, 0);
                return new Result4Embedding(GaiErrorCode.OK.getCode(), GaiErrorCode.OK.getMsg(), vectors, tokens, taskId);
            }

            private ErrorCode check() {
                return llm != null && llm.getModelType() == LLM.ModelType.EMBEDDING ? null : Errors.NO_LLM_4_AICC_SERVICE(llm == null ? "" : llm.getNumber());
            }
        };
    }
}
