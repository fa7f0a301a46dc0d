/*
 * Exercises the model-facing services against the example data that TestHost.load reloads before
 * every test, so rows changed in one test (enabled flags, services written by the service helper)
 * never reach another. Requests go in as JSON strings. Synchronous services answer with maps or
 * JSON text, while the SSE classes OpenAIChat and Prompt are drained through TestHost.stream into
 * a list of parsed events. Failures are checked by error code only, whether it is returned in a
 * map, carried in a single event or thrown as KDBizException.
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.mservice.GaiLlmServiceImpl;
import kd.ai.gai.mservice.GaiPromptOpenAPIServiceImpl;
import kd.ai.gai.mservice.GaiSDKServiceImpl;
import kd.ai.gai.mservice.GaiServiceImpl;
import kd.ai.gai.sse.chatservice.OpenAIChat;
import kd.ai.gai.sse.chatservice.Prompt;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelServicesTest {
    /**
     * One SDK instance per test object; JUnit 5 creates a fresh test object for each test method
     * by default, so nothing is carried between tests through it.
     */
    private final GaiSDKServiceImpl sdk = new GaiSDKServiceImpl();

    @BeforeEach
    void setUp() throws Exception {
        TestHost.load();
    }

    /**
     * Writes an enabled aicc_model_service row under the given id. The tests use it both to add
     * services and, with id 7, to overwrite a row the example data already holds.
     */
    private static void service(long id, String number, String llm, String kind) {
        SaveServiceHelper.update(new DynamicObject("aicc_model_service", new JSONObject().fluentPut("id", id)
                .fluentPut("number", number).fluentPut("llm", llm).fluentPut("kind", kind).fluentPut("enable", true)));
    }

    @Test
    void activeLlmListEchoesRequestId() {
        // The request's requestId must come back unchanged in the reply; the second argument is
        // passed empty throughout.
        JSONObject reply = JSON.parseObject(new GaiLlmServiceImpl().getActiveLlmList("{\"requestId\":\"r1\"}", ""));
        assertEquals("r1", reply.getString("requestId"));
        assertEquals("[{\"number\":\"chat\",\"name\":\"通用对话模型\",\"llm\":\"chat\"},{\"number\":\"chat-long\",\"name\":\"长文本对话模型\",\"llm\":\"chat-long\"}]",
                reply.getJSONObject("data").getString("list"));
        // The test relies on Tables.find giving the stored row itself, so setting enable here
        // changes what the next call sees without a save. Disabling row 1 drops the chat entry and
        // leaves chat-long first.
        Tables.find("aicc_model_service", 1).set("enable", false);
        assertTrue(new GaiLlmServiceImpl().getActiveLlmList("{}", "").contains("\"list\":[{\"number\":\"chat-long\""));
        // With row 7 also disabled no service is listed, and the list is still present as an empty
        // array rather than missing.
        Tables.find("aicc_model_service", 7).set("enable", false);
        assertTrue(new GaiLlmServiceImpl().getActiveLlmList("{}", "").contains("\"list\":[]"));
    }

    @Test
    void updateTaskTokensWritesRecordedCounts() {
        // The embedding call is what writes the single aicc_task row. Its two inputs hold 3 + 1
        // space-separated words and 4 tokens are expected, the same total as in the embedding test
        // below.
        sdk.embedding("{\"model\":\"my-embedding\",\"inputs\":[\"the cat sat\",\"猫\"]}");
        DynamicObject task = Tables.rows("aicc_task").get(0);
        new GaiLlmServiceImpl().updateTaskTokens(task.getLong("id"));
        // The row fetched before the update already shows the new values, so the update is
        // expected to change that same row: llm embedding, 4 prompt tokens, 0 completion tokens, 4
        // in total.
        assertEquals("[embedding, 4, 0, 4]", Arrays.asList(task.get("llm"), task.get("prompttokens"), task.get("completiontokens"), task.get("totaltokens")).toString());
        // An id with no task is expected to pass quietly, adding no row and throwing nothing.
        new GaiLlmServiceImpl().updateTaskTokens(-1L);
        assertEquals(1, Tables.rows("aicc_task").size());
    }

    @Test
    void embeddingOfRequestedDimension() {
        // The model is written in capitals here but in lower case in the token test above, so
        // lookup is expected to ignore case. dimensions 5 fixes each vector's length.
        Map<String, Object> reply = sdk.embedding("{\"model\":\"MY-EMBEDDING\",\"inputs\":[\"a b a\",\"c\"],\"dimensions\":5,\"metricType\":\"cosine\"}");
        assertEquals("0", reply.get("errCode"));
        assertEquals(4, reply.get("totalTokens"));
        List<List<Double>> vectors = (List<List<Double>>) reply.get("vectorList");
        assertEquals(2, vectors.size());
        for (List<Double> v : vectors) {
            assertEquals(5, v.size());
            // Each vector must be normalised: its squared components sum to 1 within 1e-9.
            assertEquals(1.0, v.stream().mapToDouble(x -> x * x).sum(), 1e-9);
        }
        // Error codes by input: an empty request gives .001, a rerank service named as an
        // embedding model gives .003, and odd-embedding from the example data gives .002.
        assertEquals("GaiSDKService.001", sdk.embedding("").get("errCode"));
        assertEquals("GaiSDKService.003", sdk.embedding("{\"model\":\"my-rerank\",\"inputs\":[\"x\"]}").get("errCode"));
        assertEquals("GaiSDKService.002", sdk.embedding("{\"model\":\"odd-embedding\",\"inputs\":[\"x\"]}").get("errCode"));
    }

    @Test
    void rerankKeepsTopN() {
        // Shared tail of the rerank requests: three chunks, of which chunk 3 holds both query
        // words, chunk 2 one and chunk 1 none.
        String chunks = ",\"chunkList\":[{\"id\":\"1\",\"content\":\"stocks fell\"},{\"id\":\"2\",\"content\":\"a cat\"},{\"id\":\"3\",\"content\":\"the cat on the mat\"}]}";
        Map<String, String> reply = sdk.rerank("{\"model\":\"my-rerank\",\"query\":\"cat mat\",\"topN\":2" + chunks);
        assertEquals("0", reply.get("errCode"));
        // The expected scores match the share of query words in each chunk, 2/2 = 1.0 and 1/2 =
        // 0.5, best first; topN 2 leaves out chunk 1.
        assertEquals("[{\"content\":\"the cat on the mat\",\"id\":\"3\",\"score\":1.0},{\"content\":\"a cat\",\"id\":\"2\",\"score\":0.5}]", reply.get("data"));
        // Without topN every chunk comes back.
        assertEquals(3, JSON.parseArray(sdk.rerank("{\"model\":\"my-rerank\",\"query\":\"cat\"" + chunks).get("data")).size());
        assertEquals("GaiSDKService.001", sdk.rerank("").get("errCode"));
        assertEquals("GaiSDKService.003", sdk.rerank("{\"model\":\"my-embedding\",\"query\":\"x\"}").get("errCode"));
        // Overwrites row 7 with a rerank service whose llm is none, which is expected to fail with
        // .002, while an embedding model named for rerank fails with .003.
        service(7, "odd-rerank", "none", "rerank");
        assertEquals("GaiSDKService.002", sdk.rerank("{\"model\":\"odd-rerank\",\"query\":\"x\"}").get("errCode"));
    }

    @Test
    void embeddingCheck() {
        GaiServiceImpl gai = new GaiServiceImpl();
        // [0.6, 0.8] has two numeric components and unit length (0.36 + 0.64 = 1). Each failing
        // case below changes one thing: dimension 3, a non-numeric component, or a model that is
        // chat or none.
        assertEquals("true", gai.embeddingCheck("embedding", "[0.6, 0.8]", 2).get("status"));
        for (Map<String, String> bad : new Map[]{gai.embeddingCheck("embedding", "[0.6, 0.8]", 3),
                gai.embeddingCheck("embedding", "[\"a\", 1]", 2),
                gai.embeddingCheck("chat", "[0.6, 0.8]", 2), gai.embeddingCheck("none", "[0.6, 0.8]", 2)}) {
            assertEquals("false", bad.get("status"));
            assertTrue(bad.get("message").length() > 0);
        }
    }

    private static List<JSONObject> chat(String json) {
        return TestHost.stream(new OpenAIChat(), json);
    }

    @Test
    void openAIChatWholeOrChunks() {
        String messages = "\"messages\":[{\"role\":\"user\",\"content\":\"hi\"},{\"role\":\"user\",\"content\":\"cat and dog\"}]}";
        // Without stream the whole answer is expected as one chat.completion event, its text under
        // delta.content.
        List<JSONObject> sync = chat("{\"model\":\"my-chat\"," + messages);
        assertEquals(1, sync.size());
        assertEquals("chat.completion", sync.get(0).getString("object"));
        JSONObject choice = sync.get(0).getJSONArray("choices").getJSONObject(0);
        assertEquals("stop", choice.getString("finish_reason"));
        String reply = choice.getJSONObject("delta").getString("content");
        // The reply is only checked to end with the content of the last user message.
        assertTrue(reply.endsWith("cat and dog"));
        List<JSONObject> chunks = chat("{\"model\":\"my-chat\",\"stream\":true," + messages);
        assertEquals("stop", chunks.get(chunks.size() - 1).getJSONArray("choices").getJSONObject(0).getString("finish_reason"));
        // Joining the content of every chunk must rebuild the whole reply; chunks with no content
        // are skipped.
        assertEquals(reply, chunks.stream().map(c -> c.getJSONArray("choices").getJSONObject(0).getJSONObject("delta").getString("content"))
                .filter(t -> t != null).collect(Collectors.joining()));
        assertEquals("chat.completion.chunk", chunks.get(0).getString("object"));
    }

    @Test
    void openAIChatErrorEvents() {
        // Two llm-kind services are added for the error cases: one whose llm is none and one
        // backed by the embedding llm.
        service(8, "odd-chat", "none", "llm");
        service(9, "embed-chat", "embedding", "llm");
        String user = "\"messages\":[{\"role\":\"user\"}]}";
        // Each case pairs a request with the code of the single error event it must produce. No
        // model, empty messages or a blank role give app.001, an unknown model llm.001, both
        // services just added mservice.008, and cut-off JSON app.004.
        String[][] cases = {{"{" + user, "ai.gai.app.001"}, {"{\"model\":\"my-chat\",\"messages\":[]}", "ai.gai.app.001"},
                {"{\"model\":\"my-chat\",\"messages\":[{\"role\":\" \"}]}", "ai.gai.app.001"}, {"{\"model\":\"no\"," + user, "ai.gai.llm.001"},
                {"{\"model\":\"odd-chat\"," + user, "ai.gai.mservice.008"}, {"{\"model\":\"embed-chat\"," + user, "ai.gai.mservice.008"}, {"{\"model\":", "ai.gai.app.004"}};
        for (String[] c : cases) {
            List<JSONObject> events = chat(c[0]);
            assertEquals(1, events.size());
            assertEquals(c[1], events.get(0).getString("code"));
        }
        // cases[5] is the embed-chat request; its event also names the backing llm in param, as
        // JSON text.
        assertEquals("{\"model\":\"embedding\"}", chat(cases[5][0]).get(0).getString("param"));
    }

    private static String promptError(String json) {
        // A prompt error must arrive as exactly one event that has end set and carries its code in
        // errCode.
        List<JSONObject> events = TestHost.stream(new Prompt(), json);
        assertEquals(1, events.size());
        assertTrue(events.get(0).getBooleanValue("end"));
        return events.get(0).getString("errCode");
    }

    @Test
    void promptSSEErrors() {
        assertEquals("ai.gai.prompt.002", promptError("{\"promptNumber\":\"no\",\"input\":\"hi\"}"));
        // The known summary prompt with stream on fails the licence check. After its gai_prompt
        // permission rows are removed, the same prompt without stream gives prompt.001.
        assertEquals("ai.gai.license.001", promptError("{\"promptNumber\":\"summary\",\"input\":\"hi\",\"stream\":true}"));
        Tables.delete("perm", new QFilter("entity", "=", "gai_prompt"));
        assertEquals("ai.gai.prompt.001", promptError("{\"promptNumber\":\"summary\",\"input\":\"hi\"}"));
    }

    @Test
    void promptCallsRefusedOrUnknown() {
        GaiPromptOpenAPIServiceImpl api = new GaiPromptOpenAPIServiceImpl();
        // An unknown prompt number is answered with an errCode in the returned map rather than
        // thrown, for both sync variants.
        assertEquals("ai.gai.prompt.002", api.syncCallUseHistoryMsg("", false, "no", "hi", null).get("errCode"));
        assertEquals("ai.gai.prompt.002", api.syncCall(false, "no", "hi", null).get("errCode"));
        // For the known summary prompt every sync variant, with its boolean flag either way, is
        // expected to throw KDBizException with code license.001.
        for (Executable call : new Executable[]{() -> api.syncCallUseHistoryMsg("", false, "summary", "hi", null),
                () -> api.syncCallUseDynamicRepo("s", false, "summary", "hi", null, Arrays.asList(1L)),
                () -> api.syncCallUseDynamicRepoTopK("", true, "summary", "hi", null, Arrays.asList(1L), 2), () -> api.syncCall(true, "summary", "hi", null)}) {
            assertEquals("ai.gai.license.001", assertThrows(KDBizException.class, call).getErrorCode().getCode());
        }
    }
}
