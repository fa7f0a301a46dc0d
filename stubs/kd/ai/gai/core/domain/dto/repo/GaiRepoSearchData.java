// Stand-in for the engine's search hit: a chunk with its cosine score.
package kd.ai.gai.core.domain.dto.repo;

import kd.bos.dataentity.entity.DynamicObject;

public class GaiRepoSearchData {
    public final long repoId;
    public final long chunkId;
    public final String content;
    public final double score;

    public GaiRepoSearchData(DynamicObject chunk, double score) {
        repoId = chunk.getLong("repo");
        chunkId = chunk.getLong("id");
        content = chunk.getString("content");
        this.score = score;
    }
}
