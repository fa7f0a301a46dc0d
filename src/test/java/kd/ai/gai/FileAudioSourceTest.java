/*
 * Tests GaiServiceImpl's file, preview, audio and source-code calls on an embedded context for
 * page-6b. The context is created fresh before every test after the session is cleared. The helper
 * last(count) asserts the exact number of pushes to page-6b so far, without waiting. Rejected
 * files and failed audio opens are therefore checked by a push count that does not grow, or by an
 * error flag in the pushed data.
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.mservice.GaiServiceImpl;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileAudioSourceTest {
    private final GaiServiceImpl gai = new GaiServiceImpl();
    private String sid;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.load();
        SessionManager.getCurrent().clear();
        // User 0 and page-6b are the context every test in this class pushes to.
        sid = Context.create(SLIDEENV.EMBEDDED, 0L, "root-6b", "page-6b", null, null).getChatSessionId();
    }

    private JSONObject last(int count) {
        List<JSONObject> pushes = TestHost.pushes("page-6b");
        assertEquals(count, pushes.size());
        // Returns the data of the first action of the newest push. It fails if any extra or
        // missing push happened.
        return pushes.get(count - 1).getJSONArray("actionList").getJSONObject(0).getJSONObject("data");
    }

    private static String file(String name, long size) {
        // The URL is host h with path /t/<name>; the saved file's realUrl is expected to be just
        // that path.
        return "{\"name\":\"" + name + "\",\"fileSize\":" + size + ",\"fileUrl\":\"http://h/t/" + name + "\"}";
    }

    @Test
    void fileIsSavedPushedAndPreviewedUnlessRejected() {
        // An upper-case extension is accepted; the pushed data marks purpose "user" and keeps the
        // path of the URL.
        gai.saveFile(sid, file("Plan.PDF", 2048));
        JSONObject saved = last(1);
        assertEquals("user", saved.getString("purpose"));
        assertEquals("/t/Plan.PDF", saved.getString("realUrl"));
        // Sizes are 10 MiB + 1 = 10485761 bytes for the png and 150 MiB + 1 = 157286401 for the
        // txt, plus an exe of 1 byte. None of them is pushed (still 1 push), and the view holds 3
        // action results instead.
        gai.saveFile(sid, file("a.png", 10L << 20 | 1));
        gai.saveFile(sid, file("a.txt", 150L << 20 | 1));
        gai.saveFile(sid, file("a.exe", 1));
        last(1);
        assertEquals(3, SessionManager.getCurrent().getView("page-6b").getActionResult().size());

        // Looking up the saved file id gives the same preview URL and the lower-case type "pdf".
        Map<String, Object> config = gai.previewConfig("{\"id\":\"" + saved.getString("fileId") + "\"}");
        assertEquals(saved.getString("previewUrl"), config.get("url"));
        assertEquals("pdf", config.get("fileType"));
        SessionManager.getCurrent().getView("p2").getFormShowParameter().setRootPageId("main-2");
        // preview sends to the view's root page main-2, not to p2. The single command targets p2
        // and marks an exe as not previewable.
        gai.preview("p2", "{\"name\":\"x.exe\",\"url\":\"u\"}");
        List<PushMessage> sent = PushServiceHelper.PUSHED.stream().filter(p -> "main-2".equals(p.getPageId())).collect(Collectors.toList());
        assertEquals(1, sent.size());
        JSONObject command = JSON.parseArray(sent.get(0).getContent()).getJSONObject(0);
        assertEquals("sendDynamicFormAction|p2", command.getString("a") + "|" + command.getJSONArray("p").getJSONObject(0).getString("pageId"));
        JSONObject preview = command.getJSONArray("p").getJSONObject(0).getJSONArray("actions").getJSONObject(0).getJSONObject("preview");
        assertEquals("x.exe|u|false", preview.getString("name") + "|" + preview.getString("url") + "|" + preview.getString("previewable"));
    }

    @Test
    void audioOpensOnlyAnEnabledModel() {
        String models = gai.getAudioModel();
        // Only enabled audio models are listed: my-audio appears, but neither the other audio
        // model nor the chat model does.
        assertTrue(models.contains("my-audio") && !models.contains("old-audio") && !models.contains("my-chat"));
        gai.openAudio(sid, "5");
        assertEquals("my-audio", last(1).getString("number"));
        Map<String, Object> params = new HashMap<>();
        params.put("audioModelId", "5");
        params.put("timestamp", 17);
        gai.openNewAudio(sid, params);
        // The int timestamp 17 comes back in the pushed data as the string "17".
        assertEquals("17", last(2).getString("timestamp"));
        // Ids 6 and 1 each push a data object with error true, and an empty id pushes the message
        // "audioModelId is empty".
        gai.openAudio(sid, "6");
        assertTrue(last(3).getBooleanValue("error"));
        gai.openAudio(sid, "1");
        assertTrue(last(4).getBooleanValue("error"));
        gai.openAudio(sid, "");
        assertEquals("audioModelId is empty", last(5).getString("errorMsg"));
    }

    @Test
    void sourceCodeIsCreatedOncePerKey() {
        // Code is stored once per bizType and bizId pair: a second create for skill 101 fails, as
        // does an empty bizId, and the stored text stays "a()".
        assertEquals("success", gai.createSourceCode("a()", "skill", "101", "d").get("status"));
        assertEquals("failed", gai.createSourceCode("b()", "skill", "101", "d").get("status"));
        assertEquals("failed", gai.createSourceCode("b()", "skill", "", "d").get("status"));
        assertEquals("a()", gai.getSourceCodeById("skill", "101"));
        assertNull(gai.getSourceCodeById("other", "101"));
        Map<Long, String> skills = new HashMap<>();
        skills.put(101L, "skill");
        skills.put(102L, "skill");
        // Skill 102 has no source, so only 101 appears, keyed by the bare number with its code
        // under name.
        assertEquals("{101:{\"name\":\"a()\"}}", gai.getSourceCodeInfos(skills));
        // With an empty parameter map, startMaaSRequest returns null.
        assertNull(gai.startMaaSRequest(sid, Collections.emptyMap()));
    }
}
