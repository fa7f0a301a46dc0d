// Stand-in for the engine's chunk texts to add to a DB repo group.
package kd.ai.gai.core.domain.mservice;

import java.util.List;

public class GaiDBRepoAddGroupChunkDataParams {
    public long repoId;
    public long groupId;
    public List<String> chunks;
}
