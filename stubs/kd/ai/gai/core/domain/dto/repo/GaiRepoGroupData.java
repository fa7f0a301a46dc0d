// Stand-in for the engine's group of a DB repo with its chunks (id to text).
package kd.ai.gai.core.domain.dto.repo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class GaiRepoGroupData {
    public final long groupId;
    public final String name;
    public final Map<Long, String> chunks;

    public GaiRepoGroupData(DynamicObject group, Map<Long, String> chunks) {
        groupId = group.getLong("id");
        name = group.getString("name");
        this.chunks = chunks;
    }
}
