// Stand-in for the engine's params deleting chunks of a DB repo.
package kd.ai.gai.core.domain.mservice;

import java.util.List;

public class GaiDBRepoDelChunkParams {
    public long repoId;
    public List<Long> chunkIds;
}
