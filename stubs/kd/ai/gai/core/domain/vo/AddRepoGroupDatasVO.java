// Stand-in for the engine's outcome of adding groups: the new group ids.
package kd.ai.gai.core.domain.vo;

import java.util.List;

public class AddRepoGroupDatasVO {
    public final List<Long> groupIds;

    public AddRepoGroupDatasVO(List<Long> groupIds) { this.groupIds = groupIds; }
}
