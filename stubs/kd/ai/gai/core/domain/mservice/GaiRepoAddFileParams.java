// Stand-in for the engine's params adding files (name and text) to a repo.
package kd.ai.gai.core.domain.mservice;

import java.util.List;

public class GaiRepoAddFileParams {
    public long repoId;
    public List<Doc> files;

    public static class Doc {
        public String name;
        public String content;
    }
}
