// Stand-in for the engine's JSON helper, over fastjson.
package kd.ai.gai.core.engine.json;

import com.alibaba.fastjson.JSON;

public class JsonUtil {
    public static <T> T fromJson(String json, Class<T> type) { return JSON.parseObject(json, type); }
}
