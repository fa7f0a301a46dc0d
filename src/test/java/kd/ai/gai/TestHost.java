/*
 * Helpers every test calls. load resets the shared example data and the static push list, stream
 * drains an SSE service into parsed events, pushes filters the recorded pushes by page, and host
 * drives the example host through its standard input and output.
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.service.SSEService;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.orm.Tables;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

/**
 * What the tests share: the example host's data, the pushes made, the events of an SSE call and
 * calls typed into the example host.
 */
public class TestHost {

    /** Loads example/data.json afresh (its user becomes the current one) and forgets the pushes. */
    public static void load() throws Exception {
        Tables.load("example/data.json");
        // PUSHED is static, so without clearing it the pushes from earlier tests would still be
        // counted.
        PushServiceHelper.PUSHED.clear();
    }

    /** Calls the SSE service and reads its stream to the end. */
    public static List<JSONObject> stream(SSEService service, String requestJson) {
        KIterator<String> events = service.call(requestJson);
        List<JSONObject> all = new ArrayList<>();
        while (events.hasNext()) {
            // Each event must be the text of one JSON object; anything else makes parseObject
            // fail.
            all.add(JSON.parseObject(events.next()));
        }
        return all;
    }

    /** The contents of the pushes to that page, oldest first. */
    public static List<JSONObject> pushes(String pageId) {
        return PushServiceHelper.PUSHED.stream().filter(p -> pageId.equals(p.getPageId()))
                .map(PushMessage::getContent).map(JSON::parseObject).collect(Collectors.toList());
    }

    /** Runs the example host on these typed calls and gives its answer to each, in order. */
    public static List<String> host(String... calls) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(String.join("\n", calls).getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // GaiHost lives in the unnamed package, which a named package cannot import, so it is
            // found by name and its main is invoked reflectively with the data file as its only
            // argument.
            Class.forName("GaiHost").getMethod("main", String[].class).invoke(null, (Object) new String[]{"example/data.json"});
        } finally {
            // Restored in finally so that a failing host does not leave later output going into
            // the buffer.
            System.setIn(in);
            System.setOut(out);
        }
        // Prompt, push, tip and event lines are dropped, leaving one line per answer.
        return Arrays.stream(printed.toString("UTF-8").split("\n")).filter(line -> !line.matches("(> |push |tip |event ).*"))
                .collect(Collectors.toList());
    }
}
