// Stand-in for the engine's repo info with its chunk count.
package kd.ai.gai.core.domain.dto.repo;

import kd.ai.gai.core.domain.vo.RepoDataInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class GaiRepoData extends RepoDataInfo {
    public final int chunks;

    public GaiRepoData(DynamicObject repo, int chunks) {
        super(repo);
        this.chunks = chunks;
    }
}
