// Stand-in for the engine's OpenAPI reply helper; the same envelope as the microservice one.
package kd.ai.gai.core.api;

import java.util.Map;

import kd.ai.gai.core.api.mservice.MserviceResultHelper;

public class APIResultHelper {
    public static String buildRequestId() { return MserviceResultHelper.buildRequestId(); }

    public static Map<String, Object> buildOk(String requestId, Object data) { return MserviceResultHelper.buildOk(requestId, data); }
}
