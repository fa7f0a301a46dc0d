/*
 * Exposes retrieval-augmented-generation repository operations as a microservice. Each public
 * method creates a fresh request id, stores it on the thread's RequestContext and decodes its JSON
 * argument (or takes a repo id). It then delegates to RagHelper, or to RagService for search,
 * passing the MSERVICE call type, and wraps the outcome in a result map from MserviceResultHelper.
 * No method lets a throwable escape: every failure is converted and logged by buildErrorResult.
 * The class keeps no mutable state of its own beyond two static constants.
 */
package kd.ai.gai.mservice;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.api.mservice.MserviceResultHelper;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.dto.repo.GaiEmbeddingData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoFileData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoGroupData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.mservice.GaiDBRepoAddGroupChunkDataParams;
import kd.ai.gai.core.domain.mservice.GaiDBRepoDelChunkParams;
import kd.ai.gai.core.domain.mservice.GaiRagSearchParams;
import kd.ai.gai.core.domain.mservice.GaiRepoAddFileParams;
import kd.ai.gai.core.domain.mservice.GaiRepoAddGroupDataParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateDBParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.domain.mservice.GaiRepoDelFileParams;
import kd.ai.gai.core.domain.mservice.GaiRepoDelGroupParams;
import kd.ai.gai.core.domain.vo.AddRepoGroupDatasVO;
import kd.ai.gai.core.domain.vo.RepoDataInfo;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.helper.RagHelper;
import kd.ai.gai.core.rag.service.RagService;
import kd.ai.gai.util.GaiMServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiRagServiceImpl implements GaiRagService {

    private final static Log logger = LogFactory.getLog(GaiRagServiceImpl.class);
    /**
     * Passed as the first argument of every RagHelper and RagService call in this class, tagging
     * each call with the MSERVICE call type.
     */
    private static final RepoServiceCallType METHOD_DESC = RepoServiceCallType.MSERVICE;

    @Override
    public Map<String, Object> createRepo(String paramsJson) {
        // The id is generated before the try block, so a failure in any later step, including
        // setRequestId or JSON parsing, is still reported under this same id.
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            // Putting the id on the thread's RequestContext makes the id that the response carries
            // available to the downstream calls made on this thread.
            RequestContext.get().setRequestId(requestId);
            // Malformed JSON throws inside the try, so it becomes an error map rather than
            // propagating to the caller.
            GaiRepoCreateParams params = JsonUtil.fromJson(paramsJson, GaiRepoCreateParams.class);
            RepoDataInfo repo = RagHelper.createRepo(METHOD_DESC, params);
            // Only the new repository's id is converted and returned; createDBRepo, by contrast,
            // returns the whole RepoDataInfo.
            Object convertResult = GaiMServiceUtils.pojoToObject(repo.getRepoId());
            resp = MserviceResultHelper.buildOk(requestId, convertResult);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> queryRepoInfo(long repoId) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            // Looks the repository up by id alone; whatever RagHelper throws for an unknown id is
            // turned into an error result by the catch.
            GaiRepoData repoDTO = RagHelper.queryRepoInfo(METHOD_DESC, repoId);
            Object convertResult = GaiMServiceUtils.pojoToObject(repoDTO);
            resp = MserviceResultHelper.buildOk(requestId, convertResult);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> queryRepoFilesInfo(long repoId) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            // The file list is converted as a whole by pojoToObject before being wrapped.
            List<GaiRepoFileData> repoFilesInfos = RagHelper.queryRepoFilesInfo(METHOD_DESC, repoId);
            Object convertResult = GaiMServiceUtils.pojoToObject(repoFilesInfos);
            resp = MserviceResultHelper.buildOk(requestId, convertResult);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> queryIndexMethod() {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            // Takes no input besides the call type; the available embedding methods are returned
            // as a converted list.
            List<GaiEmbeddingData> gaiEmbeddings = RagHelper.queryIndexMethod(METHOD_DESC);
            Object convertResult = GaiMServiceUtils.pojoToObject(gaiEmbeddings);
            resp = MserviceResultHelper.buildOk(requestId, convertResult);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> addRepoFiles(String paramsJson) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            GaiRepoAddFileParams params = JsonUtil.fromJson(paramsJson, GaiRepoAddFileParams.class);
            // The boolean goes into the ok result without pojoToObject conversion. A false value
            // still yields an ok response; only a thrown exception produces an error map.
            boolean success = RagHelper.addRepoFiles(METHOD_DESC, params);
            resp = MserviceResultHelper.buildOk(requestId, success);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> createDBRepo(String paramsJson) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            GaiRepoCreateDBParams params = JsonUtil.fromJson(paramsJson, GaiRepoCreateDBParams.class);
            // Unlike createRepo, the full RepoDataInfo is converted and returned, not just its id.
            RepoDataInfo repo = RagHelper.createRepoByDatabase(METHOD_DESC, params);
            Object convertResult = GaiMServiceUtils.pojoToObject(repo);
            resp = MserviceResultHelper.buildOk(requestId, convertResult);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> deleteRepoById(long repoId) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            // As with addRepoFiles, a false outcome is reported inside an ok response.
            boolean success = RagHelper.deleteRepoById(METHOD_DESC, repoId);
            resp = MserviceResultHelper.buildOk(requestId, success);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> deleteRepoFiles(String paramsJson) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            GaiRepoDelFileParams params = JsonUtil.fromJson(paramsJson, GaiRepoDelFileParams.class);
            boolean success = RagHelper.deleteRepoFiles(METHOD_DESC, params);
            resp = MserviceResultHelper.buildOk(requestId, success);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> queryDBRepoGroupDatas(long repoId) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            // Fetches the group data of a database-backed repository, converted the same way as
            // the file list.
            List<GaiRepoGroupData> repoGroupDatas = RagHelper.queryRepoGroupDatasInfo(METHOD_DESC, repoId);
            Object convertResult = GaiMServiceUtils.pojoToObject(repoGroupDatas);
            resp = MserviceResultHelper.buildOk(requestId, convertResult);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> addDBRepoGroupDatas(String paramsJson) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            GaiRepoAddGroupDataParams params = JsonUtil.fromJson(paramsJson, GaiRepoAddGroupDataParams.class);
            // The VO is handed to buildOk as is, without the pojoToObject step the list results go
            // through.
            AddRepoGroupDatasVO addRepoGroupDatasVO = RagHelper.addRepoGroupDatas(METHOD_DESC, params);
            resp = MserviceResultHelper.buildOk(requestId, addRepoGroupDatasVO);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> addDBRepoGroupChunks(String paramsJson) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            GaiDBRepoAddGroupChunkDataParams params = JsonUtil.fromJson(paramsJson, GaiDBRepoAddGroupChunkDataParams.class);
            // Adds chunk data to existing groups; the returned boolean is passed through
            // unchanged.
            boolean success = RagHelper.addRepoGroupChunkDatas(METHOD_DESC, params);
            resp = MserviceResultHelper.buildOk(requestId, success);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> delDBRepoGroupDatas(String paramsJson) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            GaiRepoDelGroupParams params = JsonUtil.fromJson(paramsJson, GaiRepoDelGroupParams.class);
            // Deletes whole groups as described by the parsed params; success is a plain boolean.
            boolean success = RagHelper.deleteRepoGroupDatas(METHOD_DESC, params);
            resp = MserviceResultHelper.buildOk(requestId, success);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> delDBRepoChunkDatas(String paramsJson) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            GaiDBRepoDelChunkParams params = JsonUtil.fromJson(paramsJson, GaiDBRepoDelChunkParams.class);
            // Deletes individual chunks rather than groups; the result is handled the same way.
            boolean success = RagHelper.deleteDBRepoChunkDatas(METHOD_DESC, params);
            resp = MserviceResultHelper.buildOk(requestId, success);
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    @Override
    public Map<String, Object> search(String paramsJson) {
        String requestId = MserviceResultHelper.buildRequestId();
        Map<String, Object> resp;
        try {
            RequestContext.get().setRequestId(requestId);
            GaiRagSearchParams searchParams = JsonUtil.fromJson(paramsJson, GaiRagSearchParams.class);
            // Search is the one operation that goes through RagService instead of RagHelper.
            List<GaiRepoSearchData> datas = RagService.search(METHOD_DESC, searchParams);
            // An empty or null list is not an error. It yields an ok response whose data is the
            // unconverted list, possibly null, plus a localized message that nothing matched. Only
            // a non-empty list is converted.
            if (datas != null && datas.size() > 0) {
                Object convertResult = GaiMServiceUtils.pojoToObject(datas);
                resp = MserviceResultHelper.buildOk(requestId, convertResult);
            } else {
                resp = MserviceResultHelper.buildOk(requestId, datas, ResManager.loadKDString("本次检索未找到符合条件的结果", "GaiRagServiceImpl_15173185", "ai-gai-mservice"));
            }
        } catch (Throwable e) {
            resp = buildErrorResult(requestId, e);
        }
        return resp;
    }

    /**
     * Chooses the error code for a caught throwable. A KDException carrying an error code keeps
     * that code, while a KDException with a null code and any other throwable both fall back to
     * RAG_REPO_PARAMS_ERR. For example, a NullPointerException raised inside RagHelper is reported
     * as RAG_REPO_PARAMS_ERR.
     */
    private Map<String, Object> buildErrorResult(String requestId, Throwable e) {
        Map<String, Object> resp;
        if (e instanceof KDException) {
            ErrorCode errorCode = ((KDException) e).getErrorCode();
            if (Objects.nonNull(errorCode)) {
                resp = MserviceResultHelper.buildErr(requestId, errorCode);
            } else {
                resp = MserviceResultHelper.buildErr(requestId, GaiErrorCode.RAG_REPO_PARAMS_ERR);
            }
        } else {
            resp = MserviceResultHelper.buildErr(requestId, GaiErrorCode.RAG_REPO_PARAMS_ERR);
        }
        // The response map is serialized with fastjson, so the log line shows exactly what the
        // caller received, together with the request id and the throwable.
        logger.error("【GPT-微服务接口】异常，requestId:{},errMsg:{}", requestId, JSON.toJSONString(resp), e);
        return resp;
    }

}
