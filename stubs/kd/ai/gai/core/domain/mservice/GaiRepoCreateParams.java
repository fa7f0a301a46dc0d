// Stand-in for the engine's params of a new file repo; embedding is a model-service number.
package kd.ai.gai.core.domain.mservice;

public class GaiRepoCreateParams {
    public String name;
    public String embedding;
}
