// Stand-in for the engine's info on a repo; type is file or db.
package kd.ai.gai.core.domain.vo;

import kd.bos.dataentity.entity.DynamicObject;

public class RepoDataInfo {
    private final Long repoId;
    public final String name;
    public final String type;
    public final String embedding;

    public RepoDataInfo(DynamicObject repo) {
        repoId = repo.getLong("id");
        name = repo.getString("name");
        type = repo.getString("type");
        embedding = repo.getString("embedding");
    }

    public Long getRepoId() { return repoId; }
}
