// Stand-in for the engine's API call records: one "gai_api_detail" row a call.
package kd.ai.gai.core.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;

public class APIDetailService {
    public static void insert(String apiCode, long elapsedMillis, String status, String chatSessionId) {
        DynamicObject row = new DynamicObject("gai_api_detail");
        row.set("api_code", apiCode);
        row.set("elapsed", elapsedMillis);
        row.set("status", status);
        row.set("chat_session_id", chatSessionId);
        Tables.save(row);
    }
}
