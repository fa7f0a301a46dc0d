// Stand-in for the engine's params of a new DB repo.
package kd.ai.gai.core.domain.mservice;

public class GaiRepoCreateDBParams extends GaiRepoCreateParams {
}
