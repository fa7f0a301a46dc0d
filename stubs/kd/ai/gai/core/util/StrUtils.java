// Stand-in for the engine's string helpers.
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;

public class StrUtils {
    public static String longAsString(long value) { return String.valueOf(value); }

    public static boolean isValidJSONObject(String json) { return JSON.isValidObject(json); }
}
