// Stand-in for the engine's search params; topK defaults to 5, minScore to none.
package kd.ai.gai.core.domain.mservice;

import java.util.List;

public class GaiRagSearchParams {
    public String query;
    public List<Long> repoIds;
    public int topK;
    public Double minScore;
}
