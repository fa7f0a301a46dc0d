/*
 * Builds the success and error reply texts with a fixed key order. A success reply carries success
 * true, code "0", the message and the data. An error reply has the caller's code and no data key.
 * pojoToObject passes its argument to fastjson's JSON.toJSON.
 */
package kd.ai.gai.util;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the JSON reply strings of the microservices and turns POJOs into plain maps and lists.
 */
public class GaiMServiceUtils {

    public static String buildOKRs(Object data, String message) {
        // A LinkedHashMap keeps the keys in insertion order, so the JSON text always reads
        // success, code, message, data.
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("success", true);
        rs.put("code", "0");
        rs.put("message", message);
        rs.put("data", data);
        return JSON.toJSONString(rs);
    }

    public static String buildErrRs(String code, String message) {
        // An error reply has no data key at all, so readers must check success or code before
        // reading data.
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("success", false);
        rs.put("code", code);
        rs.put("message", message);
        return JSON.toJSONString(rs);
    }

    /**
     * A POJO becomes a map, a list of them a list of maps; scalars stay as they are.
     */
    public static Object pojoToObject(Object pojo) {
        return JSON.toJSON(pojo);
    }
}
