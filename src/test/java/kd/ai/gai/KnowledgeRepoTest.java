/*
 * Tests GaiRagServiceImpl through its map replies. The helper ok demands errCode "0" and returns
 * data, and err demands success false plus a given code and returns errMsg. Parameters are written
 * as fastjson text with single quotes. fileRepo creates a repo on my-embedding and adds files. The
 * chunk count from queryRepoInfo is checked after each add or delete to show which chunks went
 * where.
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.vo.AddRepoGroupDatasVO;
import kd.ai.gai.mservice.GaiRagServiceImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KnowledgeRepoTest {
    private final GaiRagServiceImpl rag = new GaiRagServiceImpl();

    @BeforeEach
    void setUp() throws Exception {
        TestHost.load();
    }

    private static Object ok(Map<String, Object> reply) {
        // errMsg is the assertion message, so a failing call shows the service's own reason.
        assertEquals("0", reply.get("errCode"), String.valueOf(reply.get("errMsg")));
        return reply.get("data");
    }

    private static String err(String code, Map<String, Object> reply) {
        assertEquals(false, reply.get("success"));
        assertEquals(code, reply.get("errCode"));
        return (String) reply.get("errMsg");
    }

    private long fileRepo(String files) {
        long id = (Long) ok(rag.createRepo("{'name':'手册','embedding':'my-embedding'}"));
        // addRepoFiles answers true as data on success.
        assertEquals(true, ok(rag.addRepoFiles("{'repoId':" + id + ",'files':" + files + "}")));
        return id;
    }

    private int chunks(long repoId) {
        return ((JSONObject) ok(rag.queryRepoInfo(repoId))).getIntValue("chunks");
    }

    @Test
    void fileRepoLifecycle() {
        // Two index methods are offered, with my-embedding first.
        JSONArray methods = (JSONArray) ok(rag.queryIndexMethod());
        assertEquals(2, methods.size());
        assertEquals("my-embedding", methods.getJSONObject(0).getString("number"));
        String longLine = String.join(" ", Collections.nCopies(60, "gamma"));
        // The \\n in the Java text becomes a newline in the content. b.txt is a single line of 60
        // words, 60 × 5 + 59 = 359 characters. Four chunks in all, and b.txt alone has 2, so its
        // one long line is split.
        long id = fileRepo("[{'name':'a.txt','content':'alpha line\\n\\n beta line '},{'name':'b.txt','content':'" + longLine + "'}]");
        assertEquals("file", ((JSONObject) ok(rag.queryRepoInfo(id))).getString("type"));
        assertEquals(4, chunks(id));
        // Files are listed in the order added, so index 0 is a.txt.
        JSONArray files = (JSONArray) ok(rag.queryRepoFilesInfo(id));
        assertEquals("b.txt", files.getJSONObject(1).getString("name"));
        assertEquals(2, files.getJSONObject(1).getIntValue("chunks"));
        long fileId = files.getJSONObject(0).getLongValue("fileId");
        // Removing a.txt leaves one file and 2 chunks, so a.txt also made 2 chunks.
        assertEquals(true, ok(rag.deleteRepoFiles("{'repoId':" + id + ",'fileIds':[" + fileId + "]}")));
        assertEquals(1, ((JSONArray) ok(rag.queryRepoFilesInfo(id))).size());
        assertEquals(2, chunks(id));
        assertEquals(true, ok(rag.deleteRepoById(id)));
        // After the repo is deleted, reading it gives rag.002.
        err("ai.gai.rag.002", rag.queryRepoInfo(id));
    }

    @Test
    void dbRepoLifecycle() {
        // Unlike createRepo, whose data is a bare Long id, createDBRepo answers with an object
        // holding type db and repoId.
        JSONObject repo = (JSONObject) ok(rag.createDBRepo("{'name':'订单','embedding':'my-embedding'}"));
        assertEquals("db", repo.getString("type"));
        long id = repo.getLongValue("repoId");
        String of = "{'repoId':" + id + ",";
        // Group g1 brings one chunk from its content, and g2 starts empty; groupIds follow the
        // order of the groups.
        AddRepoGroupDatasVO vo = (AddRepoGroupDatasVO) ok(rag.addDBRepoGroupDatas(of + "'groups':[{'name':'g1','content':'order one'},{'name':'g2'}]}"));
        assertEquals(true, ok(rag.addDBRepoGroupChunks(of + "'groupId':" + vo.groupIds.get(1) + ",'chunks':['order two','order three']}")));
        JSONArray groups = (JSONArray) ok(rag.queryDBRepoGroupDatas(id));
        assertEquals("g2", groups.getJSONObject(1).getString("name"));
        // A group's chunks object maps each chunk id to its text.
        JSONObject chunks = groups.getJSONObject(1).getJSONObject("chunks");
        assertTrue(chunks.containsValue("order three"));
        // 3 is g1's one chunk plus the two added to g2.
        assertEquals(3, chunks(id));
        // One chunk of g2 and all of group g1 are removed, leaving one group with one chunk.
        assertEquals(true, ok(rag.delDBRepoChunkDatas(of + "'chunkIds':[" + chunks.keySet().iterator().next() + "]}")));
        assertEquals(true, ok(rag.delDBRepoGroupDatas(of + "'groupIds':[" + vo.groupIds.get(0) + "]}")));
        groups = (JSONArray) ok(rag.queryDBRepoGroupDatas(id));
        assertEquals(1, groups.size());
        assertEquals(1, groups.getJSONObject(0).getJSONObject("chunks").size());
        assertEquals(1, chunks(id));
        // File calls on a DB repo, and DB calls on a file repo, both answer rag.002.
        err("ai.gai.rag.002", rag.addRepoFiles(of + "'files':[{'name':'x','content':'y'}]}"));
        err("ai.gai.rag.002", rag.queryDBRepoGroupDatas(fileRepo("[{'name':'x','content':'y'}]")));
    }

    @Test
    void searchRanksChunksAndKeepsTopK() {
        // Each of the three lines is its own chunk. topK 2 keeps the cat line, then the dog line,
        // in falling score order, and drops the stock-market line.
        long id = fileRepo("[{'name':'a.txt','content':'the stock market fell\\nthe cat sat on the mat\\nthe dog sat on the log'}]");
        String query = "{'query':'the cat on the mat','repoIds':[" + id + "],'topK':2";
        JSONArray hits = (JSONArray) ok(rag.search(query + "}"));
        assertEquals(2, hits.size());
        assertEquals("the cat sat on the mat", hits.getJSONObject(0).getString("content"));
        assertEquals("the dog sat on the log", hits.getJSONObject(1).getString("content"));
        assertTrue(hits.getJSONObject(0).getDoubleValue("score") > hits.getJSONObject(1).getDoubleValue("score"));
        // A minScore of 0.99 filters out every hit, yet the reply is still errCode "0" with an
        // empty list and an explanatory errMsg.
        Map<String, Object> none = rag.search(query + ",'minScore':0.99}");
        assertEquals(0, ((List<?>) ok(none)).size());
        assertEquals("本次检索未找到符合条件的结果", none.get("errMsg"));
    }

    @Test
    void badRepoOrParamsGiveTheErrorMap() {
        // An unknown repo 42 gives rag.002. Broken JSON, or a chat model used as the embedding,
        // gives rag.001, and the latter's message mentions embedding.
        err("ai.gai.rag.002", rag.search("{'query':'x','repoIds':[42]}"));
        err("ai.gai.rag.001", rag.createRepo("{'name':"));
        assertTrue(err("ai.gai.rag.001", rag.createRepo("{'name':'x','embedding':'my-chat'}")).contains("embedding"));
        long id = fileRepo("[{'name':'a.txt','content':'alpha'}]");
        long fileId = ((JSONArray) ok(rag.queryRepoFilesInfo(id))).getJSONObject(0).getLongValue("fileId");
        // One unknown file id fails the whole delete with rag.001, and the known file's chunk is
        // kept.
        err("ai.gai.rag.001", rag.deleteRepoFiles("{'repoId':" + id + ",'fileIds':[" + fileId + ",42]}"));
        assertEquals(1, chunks(id));
        // A file without content, and a search without a query, are rejected with rag.001.
        err("ai.gai.rag.001", rag.addRepoFiles("{'repoId':" + id + ",'files':[{'name':'b.txt'}]}"));
        err("ai.gai.rag.001", rag.search("{'repoIds':[" + id + "]}"));
        // A repo on odd-embedding can be created, but searching it fails.
        long odd = (Long) ok(rag.createRepo("{'name':'x','embedding':'odd-embedding'}"));
        assertEquals(false, rag.search("{'query':'x','repoIds':[" + odd + "]}").get("success"));
    }
}
