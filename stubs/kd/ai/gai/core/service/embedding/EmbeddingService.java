// Stand-in for the engine's embedding executor contract.
package kd.ai.gai.core.service.embedding;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;

public interface EmbeddingService {
    void setDimension(int dimension);

    void resultParse(Result2User result);

    Result4Embedding embedding(List<String> texts);
}
