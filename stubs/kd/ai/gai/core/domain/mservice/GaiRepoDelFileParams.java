// Stand-in for the engine's params deleting files of a repo.
package kd.ai.gai.core.domain.mservice;

import java.util.List;

public class GaiRepoDelFileParams {
    public long repoId;
    public List<Long> fileIds;
}
