// Stand-in for the engine's params deleting groups of a DB repo.
package kd.ai.gai.core.domain.mservice;

import java.util.List;

public class GaiRepoDelGroupParams {
    public long repoId;
    public List<Long> groupIds;
}
