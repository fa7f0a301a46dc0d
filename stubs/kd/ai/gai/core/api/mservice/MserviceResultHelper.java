// Stand-in for the engine's reply maps: requestId, success, errCode, errMsg and data (when there is any).
package kd.ai.gai.core.api.mservice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.engine.Result;
import kd.bos.exception.ErrorCode;

public class MserviceResultHelper {
    public static String buildRequestId() { return UUID.randomUUID().toString().replace("-", ""); }

    public static Map<String, Object> buildOk(String requestId, Object data) { return buildOk(requestId, data, GaiErrorCode.OK.getMsg()); }

    public static Map<String, Object> buildOk(String requestId, Object data, String message) {
        return reply(requestId, GaiErrorCode.OK.getCode(), message, data);
    }

    public static Map<String, Object> buildErr(String requestId, ErrorCode errorCode) {
        return reply(requestId, errorCode.getCode(), errorCode.getMessage(), null);
    }

    public static Map<String, Object> buildErr(String requestId, GaiErrorCode errorCode) {
        return reply(requestId, errorCode.getCode(), errorCode.getMsg(), null);
    }

    public static Map<String, Object> build(String requestId, Result result) {
        return reply(requestId, result.getErrorCode().getCode(), result.getErrorCode().getMessage(), result.getData());
    }

    private static Map<String, Object> reply(String requestId, String code, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("requestId", requestId);
        reply.put("success", GaiErrorCode.OK.getCode().equals(code));
        reply.put("errCode", code);
        reply.put("errMsg", message);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }
}
