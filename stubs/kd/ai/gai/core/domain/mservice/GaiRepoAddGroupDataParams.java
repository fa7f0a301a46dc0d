// Stand-in for the engine's groups (name, optional text) to add to a DB repo.
package kd.ai.gai.core.domain.mservice;

import java.util.List;

public class GaiRepoAddGroupDataParams {
    public long repoId;
    public List<GaiRepoAddFileParams.Doc> groups;
}
