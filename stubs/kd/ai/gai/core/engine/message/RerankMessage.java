// Stand-in for the engine's rerank request.
package kd.ai.gai.core.engine.message;

import java.util.List;

import kd.ai.gai.core.domain.dto.RerankChunk;

public class RerankMessage {
    public final List<RerankChunk> chunkList;
    public final String query;
    public final int topN;

    public RerankMessage(String model, List<RerankChunk> chunkList, String query, int topN) {
        this.chunkList = chunkList;
        this.query = query;
        this.topN = topN;
    }
}
