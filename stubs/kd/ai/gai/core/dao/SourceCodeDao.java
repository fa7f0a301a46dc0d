// Stand-in for the engine's source code store: rows of gai_source_code keyed by business type and id.
package kd.ai.gai.core.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.SourceCodeInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class SourceCodeDao {
    public static SourceCodeInfo getSourceCodeInfo(String bizType, String bizId) {
        List<DynamicObject> rows = Tables.query("gai_source_code", key(bizType, bizId));
        return rows.isEmpty() ? null : new SourceCodeInfo(rows.get(0).getString("code"));
    }

    public static void saveSourceCode(String code, String bizType, String bizId, String desc) {
        Tables.delete("gai_source_code", key(bizType, bizId));
        DynamicObject row = new DynamicObject("gai_source_code");
        row.set("biztype", bizType);
        row.set("bizid", bizId);
        row.set("code", code);
        row.set("desc", desc);
        Tables.save(row);
    }

    // Skill id -> business type; the skill's id is the business id. Skills without code are left out.
    public static Map<Long, SourceCodeInfo> getSourceCodeInfos(Map<Long, String> skillIdMap) {
        Map<Long, SourceCodeInfo> infos = new HashMap<>();
        skillIdMap.forEach((skillId, bizType) -> {
            SourceCodeInfo info = getSourceCodeInfo(bizType, String.valueOf(skillId));
            if (info != null) {
                infos.put(skillId, info);
            }
        });
        return infos;
    }

    private static QFilter[] key(String bizType, String bizId) {
        return new QFilter[] {new QFilter("biztype", "=", bizType), new QFilter("bizid", "=", bizId)};
    }
}
