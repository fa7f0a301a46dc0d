// Stand-in for the engine's per-session chat state.
package kd.ai.gai.core.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

public class Context {
    private String chatSessionId;
    private SLIDEENV env;
    private long userId;
    private long assistantId;
    private Assistant assistant;
    private String rootPageId;
    private String assistantPageId;
    private String bizPageId;
    private String controlId;
    private List<Skill> skillList;
    private Skill currentSkill;
    private String chatTraceId;
    private String roundId;
    private String llmTokenPushHandler;
    private String taskId;
    private final Map<Long, String> tasks = new HashMap<>();
    private RequestContext requestContext;

    public static Context create(SLIDEENV env, long assistantId, String rootPageId, String pageId, String bizPageId, List<Skill> skills) {
        return create(env, null, rootPageId, assistantId, pageId, bizPageId, skills);
    }

    /** Makes a new session id when none is given, takes the current user and stores the context. */
    public static Context create(SLIDEENV env, String chatSessionId, String rootPageId, long assistantId, String pageId, String bizPageId, List<Skill> skills) {
        Context context = new Context();
        context.chatSessionId = StringUtils.isEmpty(chatSessionId) ? UUID.randomUUID().toString().replace("-", "") : chatSessionId;
        context.env = env;
        context.assistantId = assistantId;
        context.rootPageId = rootPageId;
        context.assistantPageId = pageId;
        context.bizPageId = bizPageId;
        context.skillList = skills;
        context.requestContext = RequestContext.get();
        context.userId = context.requestContext.getCurrUserId();
        FlowCacheData.putContext(context.chatSessionId, context);
        if (StringUtils.isNotEmpty(rootPageId)) {
            FlowCacheData.putRootPage(rootPageId, new RootPageIdContext(context.chatSessionId));
        }
        return context;
    }

    public static Context create(SLIDEENV env, Assistant assistant, String pushHandler, String chatSessionId) {
        Context context = create(env, chatSessionId, null, assistant.getId(), null, null, null);
        context.assistant = assistant;
        context.llmTokenPushHandler = pushHandler;
        return context;
    }

    public static Context create(SLIDEENV env, Assistant assistant, String chatSessionId) {
        return create(env, assistant, null, chatSessionId);
    }

    RequestContext requestContext() { return requestContext; }

    public String getChatSessionId() { return chatSessionId; }

    public SLIDEENV getEnv() { return env; }

    public long getUserId() { return userId; }

    public long getAssistantId() { return assistantId; }

    public Assistant getAssistant() { return assistant; }

    public String getRootPageId() { return rootPageId; }

    public String getAssistantPageId() { return assistantPageId; }

    public String getBizPageId() { return bizPageId; }

    public String getControlId() { return controlId; }

    public void setControlId(String controlId) { this.controlId = controlId; }

    public List<Skill> getSkillList() { return skillList; }

    public Skill getCurrentSkill() { return currentSkill; }

    public void setCurrentSkill(Skill currentSkill) { this.currentSkill = currentSkill; }

    public String getChatTraceId() { return chatTraceId; }

    public void setChatTraceId(String chatTraceId) { this.chatTraceId = chatTraceId; }

    public String getRoundId() { return roundId; }

    public void setRoundId(String roundId) { this.roundId = roundId; }

    public String getLlmTokenPushHandler() { return llmTokenPushHandler; }

    public void setLlmTokenPushHandler(String llmTokenPushHandler) { this.llmTokenPushHandler = llmTokenPushHandler; }

    public EnableEnum messageIsEnable() { return EnableEnum.YES; }

    /** Keeps the task id under its key; the last one put is the current task. */
    public void putTask(long key, String taskId) {
        tasks.put(key, taskId);
        this.taskId = taskId;
    }

    public String getTaskId() { return taskId; }

    public Map<Long, String> getTasks() { return tasks; }
}
