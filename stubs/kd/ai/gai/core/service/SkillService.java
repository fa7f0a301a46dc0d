// Stand-in for the engine's skills of an assistant (gai_skill rows; a PROCESS skill's row id is its process id).
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.vo.Skill;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class SkillService {
    // A skill needing a licence group ("blg") is kept only when the user holds it; one tied to an app only on that app.
    public static List<Skill> getList(long assistantId, String appId, List<String> blgs) {
        return Tables.query("gai_skill", new QFilter("assistant", "=", assistantId)).stream()
                .filter(r -> StringUtils.isEmpty(r.getString("blg")) || blgs.contains(r.getString("blg")))
                .filter(r -> StringUtils.isEmpty(r.getString("app")) || r.getString("app").equals(appId))
                .map(r -> new JSONObject(r.getValues()).toJavaObject(Skill.class)).collect(Collectors.toList());
    }

    public static List<Skill> getPermissionList(long assistantId, String appId, List<String> blgs) {
        return getList(assistantId, appId, blgs);
    }
}
