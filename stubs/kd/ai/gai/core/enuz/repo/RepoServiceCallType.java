// Stand-in for the engine's entry points of repo services.
package kd.ai.gai.core.enuz.repo;

public enum RepoServiceCallType {
    MSERVICE
}
