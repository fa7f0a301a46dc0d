// Stand-in for the engine's knowledge repos: repos, files, groups and chunks are host rows.
package kd.ai.gai.core.helper;

import com.google.common.base.Splitter;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.dto.repo.GaiEmbeddingData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoFileData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoGroupData;
import kd.ai.gai.core.domain.mservice.GaiDBRepoAddGroupChunkDataParams;
import kd.ai.gai.core.domain.mservice.GaiDBRepoDelChunkParams;
import kd.ai.gai.core.domain.mservice.GaiRepoAddFileParams;
import kd.ai.gai.core.domain.mservice.GaiRepoAddGroupDataParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateDBParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.domain.mservice.GaiRepoDelFileParams;
import kd.ai.gai.core.domain.mservice.GaiRepoDelGroupParams;
import kd.ai.gai.core.domain.vo.AddRepoGroupDatasVO;
import kd.ai.gai.core.domain.vo.RepoDataInfo;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.service.AiccService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class RagHelper {
    public static final String CHUNK = "gai_repo_chunk";
    private static final String REPO = "gai_repo", FILE = "gai_repo_file", GROUP = "gai_repo_group";
    private static final int CHUNK_SIZE = 300;

    public static RepoDataInfo createRepo(RepoServiceCallType call, GaiRepoCreateParams params) {
        return create(params, "file");
    }

    public static RepoDataInfo createRepoByDatabase(RepoServiceCallType call, GaiRepoCreateDBParams params) {
        return create(params, "db");
    }

    public static GaiRepoData queryRepoInfo(RepoServiceCallType call, long repoId) {
        return new GaiRepoData(repo(repoId, null), Tables.query(CHUNK, of(repoId)).size());
    }

    public static List<GaiRepoFileData> queryRepoFilesInfo(RepoServiceCallType call, long repoId) {
        repo(repoId, "file");
        return Tables.query(FILE, of(repoId)).stream().map(f -> new GaiRepoFileData(f, chunks(f).size())).collect(Collectors.toList());
    }

    public static List<GaiEmbeddingData> queryIndexMethod(RepoServiceCallType call) {
        return AiccService.enabled("embedding").stream().map(GaiEmbeddingData::new).collect(Collectors.toList());
    }

    public static boolean addRepoFiles(RepoServiceCallType call, GaiRepoAddFileParams params) {
        return !addDocs(params.repoId, "file", FILE, params.files).isEmpty();
    }

    public static boolean deleteRepoById(RepoServiceCallType call, long repoId) {
        Tables.rows(REPO).remove(repo(repoId, null));
        for (String entity : new String[] {FILE, GROUP, CHUNK}) {
            Tables.delete(entity, of(repoId));
        }
        return true;
    }

    public static boolean deleteRepoFiles(RepoServiceCallType call, GaiRepoDelFileParams params) {
        return remove(params.repoId, "file", FILE, params.fileIds);
    }

    public static List<GaiRepoGroupData> queryRepoGroupDatasInfo(RepoServiceCallType call, long repoId) {
        repo(repoId, "db");
        return Tables.query(GROUP, of(repoId)).stream().map(g -> new GaiRepoGroupData(g, chunks(g).stream()
                .collect(Collectors.toMap(c -> c.getLong("id"), c -> c.getString("content"))))).collect(Collectors.toList());
    }

    public static AddRepoGroupDatasVO addRepoGroupDatas(RepoServiceCallType call, GaiRepoAddGroupDataParams params) {
        return new AddRepoGroupDatasVO(addDocs(params.repoId, "db", GROUP, params.groups));
    }

    public static boolean addRepoGroupChunkDatas(RepoServiceCallType call, GaiDBRepoAddGroupChunkDataParams params) {
        repo(params.repoId, "db");
        if (Tables.query(GROUP, of(params.repoId), new QFilter("id", "=", params.groupId)).isEmpty() || params.chunks == null || params.chunks.stream().allMatch(StringUtils::isBlank)) {
            throw params("groupId, chunks");
        }
        params.chunks.forEach(text -> addChunks(params.repoId, params.groupId, text));
        return true;
    }

    public static boolean deleteRepoGroupDatas(RepoServiceCallType call, GaiRepoDelGroupParams params) {
        return remove(params.repoId, "db", GROUP, params.groupIds);
    }

    public static boolean deleteDBRepoChunkDatas(RepoServiceCallType call, GaiDBRepoDelChunkParams params) {
        return remove(params.repoId, "db", CHUNK, params.chunkIds);
    }

    public static DynamicObject repo(long repoId, String type) {
        DynamicObject repo = Tables.find(REPO, repoId);
        if (repo == null || type != null && !type.equals(repo.getString("type"))) {
            throw new KDBizException(new ErrorCode("ai.gai.rag.002", ResManager.loadKDString("知识库不存在或类型不符：%1$s", "RagHelper_0", "ai-gai-core", repoId)));
        }
        return repo;
    }

    public static KDBizException params(String names) {
        return new KDBizException(new ErrorCode(GaiErrorCode.RAG_REPO_PARAMS_ERR.getCode(), ResManager.loadKDString("知识库参数错误：%1$s", "RagHelper_1", "ai-gai-core", names)));
    }

    private static RepoDataInfo create(GaiRepoCreateParams params, String type) {
        if (StringUtils.isBlank(params.name)) {
            throw params("name");
        }
        DynamicObject model = AiccService.enabled("embedding").stream().filter(m -> m.getString("number").equals(params.embedding)).findFirst().orElseThrow(() -> params("embedding"));
        return new RepoDataInfo(save(REPO, "name", params.name, "type", type, "embedding", params.embedding, "llm", model.getString("llm")));
    }

    private static QFilter of(long repoId) {
        return new QFilter("repo", "=", repoId);
    }

    private static List<DynamicObject> chunks(DynamicObject source) {
        return Tables.query(CHUNK, new QFilter("source", "=", source.get("id")));
    }

    private static List<Long> addDocs(long repoId, String type, String entity, List<GaiRepoAddFileParams.Doc> docs) {
        repo(repoId, type);
        if (docs == null || docs.isEmpty() || docs.stream().anyMatch(d -> StringUtils.isBlank(d.name) || FILE.equals(entity) && StringUtils.isBlank(d.content))) {
            throw params(FILE.equals(entity) ? "files" : "groups");
        }
        List<Long> ids = new ArrayList<>();
        for (GaiRepoAddFileParams.Doc doc : docs) {
            long id = save(entity, "repo", repoId, "name", doc.name).getLong("id");
            ids.add(id);
            addChunks(repoId, id, StringUtils.defaultString(doc.content));
        }
        return ids;
    }

    // A chunk per line of the text, long lines cut at CHUNK_SIZE.
    private static void addChunks(long repoId, long source, String text) {
        for (String line : Splitter.on('\n').trimResults().omitEmptyStrings().split(text)) {
            Splitter.fixedLength(CHUNK_SIZE).split(line).forEach(t -> save(CHUNK, "repo", repoId, "source", source, "content", t));
        }
    }

    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return Tables.save(row);
    }

    // Deletes rows of the repo and their chunks; every id must be one of the repo's.
    private static boolean remove(long repoId, String type, String entity, List<Long> ids) {
        repo(repoId, type);
        QFilter in = new QFilter("id", "in", ids);
        if (ids == null || ids.isEmpty() || Tables.query(entity, of(repoId), in).size() != ids.size()) {
            throw params("ids");
        }
        Tables.delete(entity, of(repoId), in);
        Tables.delete(CHUNK, of(repoId), new QFilter("source", "in", ids));
        return true;
    }
}
