// Stand-in for the engine's RAG search: chunks ranked by cosine of embeddings by the repo's model.
package kd.ai.gai.core.rag.service;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.domain.mservice.GaiRagSearchParams;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.helper.RagHelper;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class RagService {
    public static List<GaiRepoSearchData> search(RepoServiceCallType call, GaiRagSearchParams params) {
        if (StringUtils.isBlank(params.query) || params.repoIds == null || params.repoIds.isEmpty()) {
            throw RagHelper.params("query, repoIds");
        }
        double min = params.minScore == null ? 0 : params.minScore;
        List<GaiRepoSearchData> hits = new ArrayList<>();
        for (long repoId : params.repoIds) {
            EmbeddingService executor = EmbeddingServiceFactory.getExecutor(LLM.parse(RagHelper.repo(repoId, null).getString("llm")), null);
            executor.setDimension(256);
            List<DynamicObject> chunks = Tables.query(RagHelper.CHUNK, new QFilter("repo", "=", repoId));
            List<String> texts = new ArrayList<>();
            texts.add(params.query);
            chunks.forEach(c -> texts.add(c.getString("content")));
            Result4Embedding result = executor.embedding(texts);
            List<List<Double>> vectors = result.getVectorList();
            if (vectors == null) {
                throw new KDBizException(new ErrorCode(result.getCode(), result.getErrMsg()));
            }
            for (int i = 0; i < chunks.size(); i++) {
                double score = cosine(vectors.get(0), vectors.get(i + 1));
                if (score > min) {
                    hits.add(new GaiRepoSearchData(chunks.get(i), score));
                }
            }
        }
        hits.sort(Comparator.comparingDouble((GaiRepoSearchData h) -> h.score).reversed());
        return hits.subList(0, Math.min(hits.size(), params.topK > 0 ? params.topK : 5));
    }

    private static double cosine(List<Double> a, List<Double> b) {
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.size(); i++) {
            dot += a.get(i) * b.get(i);
            na += a.get(i) * a.get(i);
            nb += b.get(i) * b.get(i);
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }
}
