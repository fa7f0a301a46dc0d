// Stand-in for the engine's chat messages (gai_message rows); a round without a trace id gets one.
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class MessageService {
    public static Message insertMessage(String chatSessionId, String content, String extInfo, List<String> fileIds, Skill skill,
                                        ChatMessageTypeEnum type, EnableEnum enable) {
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context.getChatTraceId() == null) {
            context.setChatTraceId(ID.genLongId() + "");
        }
        DynamicObject row = new DynamicObject("gai_message");
        row.set("chatSessionId", chatSessionId);
        row.set("chatTraceId", context.getChatTraceId());
        row.set("content", content);
        row.set("skillId", skill == null ? null : skill.getId());
        row.set("type", type.name());
        row.set("enable", enable.name());
        return of(Tables.save(row));
    }

    public static List<Message> getAgentMessage(String chatTraceId) {
        return Tables.query("gai_message", new QFilter("chatTraceId", "=", chatTraceId)).stream()
                .map(MessageService::of).collect(Collectors.toList());
    }

    private static Message of(DynamicObject row) { return new JSONObject(row.getValues()).toJavaObject(Message.class); }
}
