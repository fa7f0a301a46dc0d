package kd.ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.service.SSEService;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.orm.Tables;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

/**
 * What the tests share: the example host's data, the pushes made and the events of an SSE call.
 */
public class TestHost {

    /** Loads example/data.json afresh (its user becomes the current one) and forgets the pushes. */
    public static void load() throws Exception {
        Tables.load("example/data.json");
        PushServiceHelper.PUSHED.clear();
    }

    /** Calls the SSE service and reads its stream to the end. */
    public static List<JSONObject> stream(SSEService service, String requestJson) {
        KIterator<String> events = service.call(requestJson);
        List<JSONObject> all = new ArrayList<>();
        while (events.hasNext()) {
            all.add(JSON.parseObject(events.next()));
        }
        return all;
    }

    /** The contents of the pushes to that page, oldest first. */
    public static List<JSONObject> pushes(String pageId) {
        return PushServiceHelper.PUSHED.stream().filter(p -> pageId.equals(p.getPageId()))
                .map(PushMessage::getContent).map(JSON::parseObject).collect(Collectors.toList());
    }
}
