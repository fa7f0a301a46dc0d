/*
 * Declares the repository calls. Calls that create, add or delete take their arguments as one JSON
 * text. Calls that read by repository take a long id. Every call returns a map; in the tests it
 * carries success, errCode, errMsg and data.
 */
package kd.ai.gai.mservice;

import java.util.Map;

/**
 * Manages knowledge repositories and searches them.
 */
public interface GaiRagService {
    Map<String, Object> createRepo(String paramsJson);

    Map<String, Object> queryRepoInfo(long repoId);

    Map<String, Object> queryRepoFilesInfo(long repoId);

    Map<String, Object> queryIndexMethod();

    Map<String, Object> addRepoFiles(String paramsJson);

    Map<String, Object> createDBRepo(String paramsJson);

    Map<String, Object> deleteRepoById(long repoId);

    Map<String, Object> deleteRepoFiles(String paramsJson);

    Map<String, Object> queryDBRepoGroupDatas(long repoId);

    Map<String, Object> addDBRepoGroupDatas(String paramsJson);

    Map<String, Object> addDBRepoGroupChunks(String paramsJson);

    Map<String, Object> delDBRepoGroupDatas(String paramsJson);

    Map<String, Object> delDBRepoChunkDatas(String paramsJson);

    Map<String, Object> search(String paramsJson);
}
