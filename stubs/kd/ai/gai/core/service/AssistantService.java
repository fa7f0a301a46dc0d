// Stand-in for the engine's assistant look-up (gai_assistant rows).
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;

public class AssistantService {
    public static Assistant getOne(long id) { return of(Tables.find("gai_assistant", id)); }

    static Assistant of(DynamicObject row) {
        return row == null ? null : new JSONObject(row.getValues()).toJavaObject(Assistant.class);
    }
}
