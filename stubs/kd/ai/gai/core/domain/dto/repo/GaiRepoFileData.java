// Stand-in for the engine's info on a repo file with its chunk count.
package kd.ai.gai.core.domain.dto.repo;

import kd.bos.dataentity.entity.DynamicObject;

public class GaiRepoFileData {
    public final long fileId;
    public final String name;
    public final int chunks;

    public GaiRepoFileData(DynamicObject file, int chunks) {
        fileId = file.getLong("id");
        name = file.getString("name");
        this.chunks = chunks;
    }
}
