// Stand-in for the engine's tool_calls entry of a model reply.
package kd.ai.gai.core.domain.dto;

import com.alibaba.fastjson.JSONObject;

public class FunctionCallResponse {
    public String id;
    public String type;
    public JSONObject function;
}
