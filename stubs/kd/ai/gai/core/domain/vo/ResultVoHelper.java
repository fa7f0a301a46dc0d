// Stand-in for the engine's push maps: {time, actionList: [{type, data}]}.
package kd.ai.gai.core.domain.vo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.bos.exception.ErrorCode;

public class ResultVoHelper {
    public static Map<String, Object> buildResult(String actionType, Object data) {
        Map<String, Object> action = new HashMap<>();
        action.put("type", actionType);
        action.put("data", data);
        Map<String, Object> result = new HashMap<>();
        result.put("time", System.currentTimeMillis() + "");
        result.put("actionList", Collections.singletonList(action));
        return result;
    }

    public static Map<String, Object> buildErrMsg(ErrorCode errorCode, String chatSessionId, Context context) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", chatSessionId);
        data.put("taskId", context.getTaskId());
        data.put("errorCode", errorCode.getCode());
        data.put("errorMsg", errorCode.getMessage());
        return buildResult("error", data);
    }
}
