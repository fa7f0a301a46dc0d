// The example host: loads the host data file named on the command line, reads calls typed on
// standard input, one a line ("<Name>.<method> <JSON array of arguments>", "#" lines ignored),
// makes each call as the host would and prints the answer as JSON ("!" and the exception for a
// throw). "${key}" in a call is replaced by that key's value in an earlier answer. Each call is a
// request of its own: it starts with a new request context (the data file's user, no trace id)
// and finds no view actions queued by an earlier call.
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.service.SSEService;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.Tables;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GaiHost {
    private static final Map<String, Object> VARS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Tables.load(args[0]);
        long user = RequestContext.get().getCurrUserId();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            for (Map.Entry<String, Object> var : VARS.entrySet()) {
                line = line.replace("${" + var.getKey() + "}", String.valueOf(var.getValue()));
            }
            System.out.println("> " + line);
            RequestContext request = new RequestContext();
            request.setCurrUserId(user);
            RequestContextThreadBinder.bind(request);
            SessionManager.getCurrent().newRequest();
            try {
                Object answer = call(line);
                System.out.println(JSON.toJSONString(answer));
                remember(answer);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
    }

    private static Object call(String line) throws Exception {
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        Object[] args = space < 0 ? new Object[0] : JSON.parseArray(line.substring(space + 1)).toArray();
        String name = target.substring(0, target.lastIndexOf('.'));
        String method = target.substring(target.lastIndexOf('.') + 1);
        if (exists("kd.ai.gai.mservice." + name + "Impl")) {
            return DispatchServiceHelper.invokeBizService("ai", "gai", name, method, args);
        }
        if (exists("kd.ai.gai.sse.chatservice." + name)) {
            SSEService service = (SSEService) Class.forName("kd.ai.gai.sse.chatservice." + name).getDeclaredConstructor().newInstance();
            KIterator<String> events = service.call(args[0] instanceof String ? (String) args[0] : JSON.toJSONString(args[0]));
            int count = 0;
            for (; events.hasNext(); count++) {
                String event = events.next();
                System.out.println("event " + event);
                remember(JSON.parse(event));
            }
            return Collections.singletonMap("events", count);
        }
        return DispatchServiceHelper.invoke(Class.forName("kd.ai.gai.openapi." + name).getDeclaredConstructor().newInstance(), method, args);
    }

    private static boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Keeps the top-level values of an answer, of its "data" object or of the first item of its "data" list. */
    private static void remember(Object answer) {
        Object json = answer instanceof String && JSON.isValidObject((String) answer) ? JSON.parseObject((String) answer) : JSON.toJSON(answer);
        if (json instanceof JSONObject) {
            JSONObject map = (JSONObject) json;
            VARS.putAll(map);
            Object data = map.get("data") instanceof JSONArray && !map.getJSONArray("data").isEmpty() ? map.getJSONArray("data").get(0) : map.get("data");
            if (data instanceof JSONObject) {
                VARS.putAll((JSONObject) data);
            }
        } else if (json != null && !(json instanceof JSONArray)) {
            VARS.put("answer", json);
        }
    }
}
