/*
 * Exposes the assistant sidebar and chat features as one service: starting and selecting
 * processes, pushing sidebar configuration, creating chat sessions, relaying chat input to skills,
 * pushing message and card payloads, handling uploads, audio, feedback and stored source code.
 * Most calls are keyed by a rootPageId or chatSessionId and resolve the shared session Context
 * through FlowCacheData. Page-driven calls go from rootPageId to RootPageIdContext to its chat
 * session id, then to the cached Context. Results go back to the browser through PushMsgService,
 * or return to the caller as JSON strings or maps. Process starts run on a separate thread through
 * ThreadUtils, so the calling method returns before the process runs.
 */
package kd.ai.gai.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.util.GaiFileUtils;
import kd.ai.gai.core.audio.AudioParam;
import kd.ai.gai.core.audio.AudioServiceHelper;
import kd.ai.gai.core.dao.SourceCodeDao;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.ChatParams;
import kd.ai.gai.core.domain.dto.FeedParams;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.NewSessionParams;
import kd.ai.gai.core.domain.dto.SourceCodeInfo;
import kd.ai.gai.core.domain.dto.StopParams;
import kd.ai.gai.core.domain.dto.agent.ChatUser;
import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.FileMetadata;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.vo.Attachment;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.json.FlowRuntimeParserConfig;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.PurposeEnum;
import kd.ai.gai.core.file.FilePreview;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.helper.ProcessHelper;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.GaiCosmicAppService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.core.util.GaiLicenseUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.MaaSUtils;
import kd.ai.gai.core.util.PushMessageUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.util.GaiMServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * Keeps no per-session fields; all conversation state is read from and written back to
 * FlowCacheData under the chat session id.
 */
public class GaiServiceImpl implements GaiService {
    private static final Log logger = LogFactory.getLog(GaiServiceImpl.class);
    /**
     * Shared SecureRandom, used only to make the task id for the chat pushed when a sidebar
     * process selection names an assistant.
     */
    private static final Random random = new SecureRandom();

    /**
     * Preselects a process in the sidebar and switches the sidebar open, optionally pushing an
     * assistant chat first. Throws KDBizException when rootPageId is empty or no chat session is
     * registered for that page.
     */
    @Override
    public void selectProcessInSideBar(long processId, String rootPageId, String assistant) {

        logger.info("Gai微服务调用 selectProcessInSideBar : processId: {},rootPageId: {},assistant: {}",
                processId, rootPageId, assistant);

        if (StringUtils.isEmpty(rootPageId)) {
            throw new KDBizException(Errors.getMSERVICE_NO_ROOT_PAGE_ID());
        }

        // A page only has a RootPageIdContext once its sidebar chat session exists, so a miss here
        // means no session to push to.
        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        if (null == rootPageIdContext) {
            throw new KDBizException(Errors.getMSERVICE_NO_CHAT_SESSION_ID());
        }

        Context context = FlowCacheData.getContext(rootPageIdContext.getChatSessionId());

        if (StringUtils.isNotEmpty(assistant)){
            // nextLong can be negative, so the id may look like "-4821…"; it only has to be
            // distinct for this push.
            String taskId = random.nextLong() + "";
            PushMsgService.pushChat(context, taskId, assistant, null);
        }

        // 1. 构建初始化配置
        GaiInitConfig gaiInitConfig = new GaiInitConfig();
        // The selected id is pushed as text, e.g. 1024 becomes "1024".
        gaiInitConfig.setSelectedProcessId(processId + "");
        gaiInitConfig.setSwitchSide(Boolean.TRUE); // 切换侧边栏

        // 2. 设置用户隐私协议同意状态
        boolean userAgree = GptPrivacyHelper.isUserAgreeNewByClient(context.getUserId(), context);
        gaiInitConfig.setUserAgree(userAgree);
        logger.info("user {} GAIAGTREE:{}", context.getUserId(), userAgree);
        // The privacy-agreement flag is looked up on each call, so the pushed config reflects the
        // user's current consent rather than a cached one.
        PushMsgService.pushChangeConfig(context, gaiInitConfig);
    }

    /**
     * Variant without user input; delegates to the id-based start with a null userInput.
     */
    @Override
    public void startProcessInSideBar(long processId, String rootPageId, Map<String, String> paramMap) {

        logger.info("Gai微服务调用 startProcessInSideBar : processId: {},rootPageId: {}",
                processId, rootPageId);
        startProcess(processId, rootPageId, paramMap,null);
    }

    /**
     * Same as above but forwards the user's text to the process start.
     */
    @Override
    public void startProcessInSideBar(long processId, String rootPageId, Map<String, String> paramMap, String userInput) {

        logger.info("Gai微服务调用 startProcessInSideBar : processId: {},rootPageId: {}",
                processId, rootPageId);
        startProcess(processId, rootPageId, paramMap, userInput);
    }


    /**
     * Applies a JSON sidebar configuration to the page's session, possibly starting a process. All
     * three inputs are validated first and any failure throws KDBizException.
     */
    @Override
    public void sideBarInit(String rootPageId, String gaiInitConfigJson) {

        logger.info("Gai微服务调用 sideBarInit : gaiInitConfigJson: {},rootPageId: {}",
                gaiInitConfigJson, rootPageId);

        if (StringUtils.isEmpty(rootPageId)) {
            throw new KDBizException(Errors.getMSERVICE_NO_ROOT_PAGE_ID());
        }

        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        if (null == rootPageIdContext) {
            throw new KDBizException(Errors.getMSERVICE_NO_CHAT_SESSION_ID());
        }

        // An empty config is rejected here because changeSidebar parses it unconditionally.
        if (StringUtils.isEmpty(gaiInitConfigJson)) {
            throw new KDBizException(Errors.getM_SERVICE_ERROR());
        }
        changeSidebar(rootPageId, gaiInitConfigJson, rootPageIdContext, null);
    }


    /**
     * Shared by sideBarInit, showSideBar and showBillFormAgent. Restores the session's request
     * context, starts any requested process, caches start params, resolves a selected process
     * number, sets consent, attaches chatInfo, then pushes the config. Every path returns null, so
     * callers' error branches are reached only through exceptions.
     */
    private ErrorCode changeSidebar(String rootPageId, String gaiInitConfigJson, RootPageIdContext rootPageIdContext, JSONObject chatInfo) {

        //这里重新 从缓存中恢复 RequestContext
        FlowCacheData.restoreRequestContext(rootPageIdContext.getChatSessionId());

        // Restoring the RequestContext before this point makes the process start and the privacy
        // lookup below run with the context cached for that chat session.
        GaiInitConfig gaiInitConfig = JSON.parseObject(gaiInitConfigJson, GaiInitConfig.class);

        // 1. 更新侧边栏
        //1）如果指定了流程编号，则按编号启动流程
        String startProcessNumber = gaiInitConfig.getStartProcessNumber();
        // A start process number wins over a start process id; only when the number is empty is
        // the id considered.
        if (!StringUtils.isEmpty(startProcessNumber)) {

            startProcess(startProcessNumber, rootPageId, gaiInitConfig.getStartParams(), gaiInitConfig.getUserInput());

        } else {
            //2）如果指定了流程ID，则按ID启动流程
            String startProcessId = gaiInitConfig.getStartProcessId();
            if (!StringUtils.isEmpty(startProcessId)) {
                // The id must be numeric text; "abc" makes Long.parseLong throw
                // NumberFormatException out of the sidebar call.
                startProcess(Long.parseLong(startProcessId), rootPageId, gaiInitConfig.getStartParams(),
                        gaiInitConfig.getUserInput());
            }
        }

        //未指定启动流程时 缓存 输入参数
        cacheInputParam(gaiInitConfig, rootPageIdContext.getChatSessionId());

        //2.根据 编号设置流程的ID
        String selectProcessNumber = gaiInitConfig.getSelectedProcessNumber();
        // Runs after any process start, so the id resolved here only changes what is pushed; it
        // never starts a process. An unknown number leaves startProcessId unchanged.
        if (!StringUtils.isEmpty(selectProcessNumber)) {
            kd.ai.gai.core.domain.dto.Process process = ProcessService.getProcessByNumber(selectProcessNumber);
            if (process != null) {
                gaiInitConfig.setStartProcessId(process.getId() + "");
            }
        }

        //3. 设置用户隐私协议同意状态
        Context context = FlowCacheData.getContext(rootPageIdContext.getChatSessionId());
        // Consent is fetched for the session's user, not the calling request's user.
        boolean userAgree = GptPrivacyHelper.isUserAgreeNewByClient(context.getUserId(), context);
        gaiInitConfig.setUserAgree(userAgree);
        logger.info("user2 {} GAIAGTREE:{}", context.getUserId(), userAgree);

        //添加聊天信息
        if (chatInfo != null) {
            // chatInfo is built by the callers from the user's text, so the front end can send it
            // together with the new configuration.
            gaiInitConfig.setChatInfo(chatInfo);
        }
        PushMsgService.pushChangeConfig(context, gaiInitConfig);
        return null;
    }


    /**
     * Caches start params only when no start process number or id was given, since otherwise the
     * params were already passed to the started process.
     */
    private void cacheInputParam(GaiInitConfig gaiInitConfig, String chatSessionId) {

        //未指定启动流程时 缓存 侧边栏的输入参数
        if (gaiInitConfig.getStartParams() != null && StringUtils.isEmpty(gaiInitConfig.getStartProcessNumber())
                && StringUtils.isEmpty(gaiInitConfig.getStartProcessId())) {
            // Stored as JSON text under the session cache key "sideBarInitParams"; a later init
            // with params overwrites it.
            FlowCacheData.putCache(chatSessionId, "sideBarInitParams", JSON.toJSONString(gaiInitConfig.getStartParams()));
        }
    }

    /**
     * 使用流程编号执行
     */
    private void startProcess(String processNumber, String rootPageId, Map<String, String> paramMap, String userInput) {
        if (StringUtils.isEmpty(rootPageId)) {
            throw new KDBizException(Errors.getMSERVICE_NO_ROOT_PAGE_ID());
        }

        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        if (null == rootPageIdContext) {
            throw new KDBizException(Errors.getMSERVICE_NO_CHAT_SESSION_ID());
        }

        // The context is read on the calling thread and captured by the task, so the background
        // start uses the session as resolved at call time.
        Context context = FlowCacheData.getContext(rootPageIdContext.getChatSessionId());

        // Fire-and-forget: errors from the process start surface on the worker thread, not to this
        // method's caller.
        ThreadUtils.execute(() -> {
            GaiUtils.startProcess(processNumber, context, paramMap, userInput);
        });
    }

    /**
     * 使用流程ID执行
     */
    private void startProcess(long processId, String rootPageId, Map<String, String> paramMap, String userInput) {
        if (StringUtils.isEmpty(rootPageId)) {
            throw new KDBizException(Errors.getMSERVICE_NO_ROOT_PAGE_ID());
        }

        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        if (null == rootPageIdContext) {
            throw new KDBizException(Errors.getMSERVICE_NO_CHAT_SESSION_ID());
        }

        Context context = FlowCacheData.getContext(rootPageIdContext.getChatSessionId());
        // Same asynchronous start as the number-based overload, keyed by process id.
        ThreadUtils.execute(() -> {
            GaiUtils.startProcess(processId, context, paramMap, userInput);
        });
    }


    /**
     * Lists the assistants for output to the caller as maps, each enriched from the first skill
     * the current user may use. The params argument is not read.
     */
    @Override
    public String getAssistants(String params) {
        //对外输出的助手
        List<Assistant> assistantList = GaiCosmicAppService.getAssistants();

        List<Map<String, Object>> assistantItems = new ArrayList<>(10);
        //获取用户的许可信息
        long userId = RequestContext.get().getCurrUserId();
        // Licence groups of the current request user; they filter the skill list per assistant.
        List<String> blgs = GaiLicenseUtils.getUserBLG(userId);

        for (Assistant assistant : assistantList) {
            Map<String, Object> item = new HashMap<>();
            // Id 10000 is tagged "web"; every other assistant is "app".
            item.put("type", assistant.getId() == 10000L ? "web" : "app");
            item.put("id", assistant.getId());
            item.put("name", assistant.getName());
            item.put("picture", assistant.getPicture());
            item.put("introduce", assistant.getIntroduce());
            item.put("openingSpeech", assistant.getOpeningSpeech());
            item.put("persona", assistant.getPersona());
            item.put("IsAllStaffAssistant", assistant.getAllStaff());

            // Only the first returned skill feeds the suggested questions and the description; an
            // assistant without usable skills gets neither key.
            List<Skill> skillList = SkillService.getList(assistant.getId(), null, blgs);
            if (skillList != null && !skillList.isEmpty()) {
                Skill skill = skillList.get(0);
                fillSkillSuggestedAsk(item, skill);
                Map<String, String> serviceDescMLMap = skill.getServiceDescML();
                // Picks the description for the current language, falling back to the "GLang"
                // entry; e.g. with Lang "zh_CN" absent from the map the GLang text is used.
                item.put("desc", serviceDescMLMap.getOrDefault(Lang.get().toString(), serviceDescMLMap.get("GLang")));
            }

            assistantItems.add(item);
        }
        // Wraps the list in the standard OK response with a localized success message.
        return GaiMServiceUtils.buildOKRs(assistantItems, ResManager.loadKDString("获取成功", "GaiServiceImpl_15173186","ai-gai-mservice"));
    }

    /**
     * Adds two parallel views of the skill's suggested questions: plain names under "suggestedask"
     * and question-plus-attachments objects under "suggestedaskList". Nothing is added when the
     * skill has none.
     */
    private void fillSkillSuggestedAsk(Map<String, Object> item, Skill skill) {
        // 获取skill的快捷指令
        List<SuggestedAskData> suggestedAskDataList = skill.getSuggestedAsks();
        if (suggestedAskDataList == null || suggestedAskDataList.isEmpty()) {
            return;
        }
        // Order matches the skill's list, so index i in both outputs refers to the same question.
        List<String> suggestedStringArr = suggestedAskDataList.stream().map(SuggestedAskData::getName)
                .collect(Collectors.toList());

        // suggestedask：仅包含问题文本的字符串列表
        item.put("suggestedask", suggestedStringArr);

        // suggestedaskList：包含问题文本及附件信息的json对象列表
        JSONArray suggestedaskJa = new JSONArray();

        for (SuggestedAskData suggestedAskData : suggestedAskDataList) {
            JSONObject suggestedaskJo = new JSONObject();
            // 是否包含了文件信息
            List<Attachment> attachmentList = new ArrayList<>();

            // fileIds is a comma-separated list; commons-lang split drops empty tokens, so
            // "11,,22" yields ["11","22"]. Questions without ids get an empty attachment list, not
            // null.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(suggestedAskData.getFileIds())) {
                // 得到文件id集合
                List<String> fileIdList = Arrays.asList(org.apache.commons.lang3.StringUtils.split(suggestedAskData.getFileIds(), ","));
                // 得到文件信息集合
                attachmentList = FileService.queryAttachmentList(fileIdList);
            }
            // 文本问题
            suggestedaskJo.put("question", suggestedAskData.getName());
            // 文件信息
            suggestedaskJo.put("attachmentList", attachmentList);
            suggestedaskJa.add(suggestedaskJo);
        }
        // Serialized alongside "suggestedask"; both keys are present or both absent.
        item.put("suggestedaskList", suggestedaskJa);
    }

    /**
     * Parses the request JSON into NewSessionParams and wraps the created session data in the OK
     * response.
     */
    @Override
    public String newSession(String params) {
        NewSessionParams newSessionParams = JSON.parseObject(params, NewSessionParams.class);
        Map<String, Object> rs = GaiCosmicAppService.newSession(newSessionParams);
        return GaiMServiceUtils.buildOKRs(rs, ResManager.loadKDString("获取成功", "GaiServiceImpl_15173186","ai-gai-mservice"));
    }

    /**
     * Returns a JSON response instead of throwing: business errors keep their own code and
     * message, anything else becomes code "-202" with a generic localized message.
     */
    @Override
    public String chat(String params) {
        ChatParams chatParams = JSON.parseObject(params, ChatParams.class);
        try {
            Map<String, Object> rs = GaiCosmicAppService.chat(chatParams);
            return GaiMServiceUtils.buildOKRs(rs, ResManager.loadKDString("获取成功", "GaiServiceImpl_15173186","ai-gai-mservice"));
        } catch (KDBizException e) {
            logger.error(e.getMessage(), e);
            ErrorCode errorCode = e.getErrorCode();
            // Error code and text come from the exception's ErrorCode so the caller sees the
            // original business reason.
            return GaiMServiceUtils.buildErrRs(errorCode.getCode(), errorCode.getMessage());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return GaiMServiceUtils.buildErrRs("-202", ResManager.loadKDString("获取异常", "GaiServiceImpl_15173189","ai-gai-mservice"));
        }
    }

    /**
     * Parses FeedParams and records the feedback; returns nothing to the caller.
     */
    @Override
    public void feedBack(String params) {
        FeedParams feedParams = JSON.parseObject(params, FeedParams.class);
        GaiCosmicAppService.feedBack(feedParams);
    }

    /**
     * Stops the chat described by StopParams and wraps the returned string in the OK response.
     */
    @Override
    public String stopChat(String params) {
        StopParams stopParams = JSON.parseObject(params, StopParams.class);
        String rs = GaiCosmicAppService.stopChat(stopParams);
        return GaiMServiceUtils.buildOKRs(rs, ResManager.loadKDString("获取成功", "GaiServiceImpl_15173186","ai-gai-mservice"));
    }

    /**
     * Creates an embedded-sidebar chat session and returns its id, its skills as JSON and, when
     * found, the assistant and chat user as JSON strings. Always reports success; failures
     * propagate as exceptions.
     */
    @Override
    public Map<String, Object> newSessionWithAgent(String params, boolean searchAgent) {
        logger.info("new Session:{}", params);
        Map<String, Object> map = new HashMap<>();
        JSONObject object = JSON.parseObject(params);
        List<Skill> skills = buildSkills(object, searchAgent);
        // The user id argument is 0L here; the page ids come straight from the request JSON.
        Context context = Context.create(SLIDEENV.EMBEDDED, 0L, object.getString("rootPageId"), object.getString("pageId"), object.getString("bizPageId"), skills);
        String chatSessionId = context.getChatSessionId();
        JSONObject showStyle = object.getJSONObject("showStyle");
        // The control key is applied after creation, so the context is written back to the cache
        // to make later lookups, such as sendWsData, see the control id.
        if (showStyle != null && StringUtils.isNotEmpty(showStyle.getString("ctrlKey"))) {
            context.setControlId(showStyle.getString("ctrlKey"));
            FlowCacheData.putContext(chatSessionId, context);
        }
        // A missing or non-positive assistantId skips the assistant lookup; an id with no record
        // just omits the "assistant" key.
        if (object.getLongValue("assistantId") > 0) {
            Assistant assistant = AssistantService.getOne(object.getLongValue("assistantId"));
            if (assistant != null) {
                map.put("assistant", JSON.toJSONString(assistant));
            }
        }
        ChatUser chatUser = GaiUtils.getChatUser();
        if (chatUser != null) {
            map.put("chatUser", JSON.toJSONString(chatUser));
        }
        map.put("chatSessionId", chatSessionId);
        map.put("success", true);
        // Skills are serialized as text, matching the other JSON-string values in this map.
        map.put("agents", JSON.toJSONString(skills));
        return map;
    }

    /**
     * Runs one user turn for the given skill and returns a serialized Result. Process skills are
     * executed and their result saved as a run step; other skills start an agent chat. Missing
     * context, empty input or an unknown skill id yield a generic "500" Result.
     */
    @Override
    public String sendChat(String chatSessionId, long skillId, Map<String, Object> userInput) {
        //session 查询
        Context context = FlowCacheData.getContext(chatSessionId);
        // An empty input map skips all work and falls through to the "500 unknowError" result.
        if (!userInput.isEmpty()) {
            try {
                String msg = (String) userInput.get("userInput");
                // The map must hold "userInput" as a String and "userParams" as a String map;
                // other types fail the cast and are reported through the catch block.
                Map<String, String> inParaMap = (Map<String, String>) userInput.get("userParams");
                if (context != null && !context.getSkillList().isEmpty()) {
                    // Skill ids are strings, so the numeric skillId is compared as text: 42
                    // matches a skill with id "42".
                    Optional<Skill> first = context.getSkillList().stream().filter(skill1 -> skill1.getId().equals(String.valueOf(skillId))).findFirst();
                    if (first.isPresent()) {
                        Skill skill = first.get();
                        context.setCurrentSkill(skill);
                        context.setChatTraceId(RequestContext.get().getTraceId());
                        // The current skill and trace id are saved before any execution so that
                        // downstream code reading the cached context sees this turn's skill and
                        // trace.
                        FlowCacheData.putContext(chatSessionId, context);
                        //用户消息插入
                        Message insertMessage = MessageService.insertMessage(context.getChatSessionId(), msg, "", null, skill, ChatMessageTypeEnum.USER,
                                context.messageIsEnable());
                        // Process skills run synchronously here; their full Result is also stored
                        // as a RUNSTEP message with EnableEnum.NO.
                        if (Skill.Type.PROCESS == skill.getType()) {
                            //执行流程
                            Result result = ProcessHelper.callProcess(Long.parseLong(skill.getId()), msg, inParaMap, context);
                            String res = JSON.toJSONString(result);
                            MessageService.insertMessage(context.getChatSessionId(), res, "", null, skill, ChatMessageTypeEnum.RUNSTEP, EnableEnum.NO);
                            return res;
                        } else {
                            /** 对话回复*/
                            Result result = ChatService.startJavaAgentChat(context, insertMessage, inParaMap);
                            // The agent chat receives the stored user message, so its reply can
                            // relate to that message.
                            return JSON.toJSONString(result);
                        }
                    }
                }
            } catch (Exception e) {
                // Business errors keep their code and message; any other exception becomes a
                // start-skill error carrying the exception text.
                ErrorCode errorCode = null;
                if (e instanceof KDBizException) {
                    String code = ((KDBizException) e).getErrorCode().getCode();
                    String message = ((KDBizException) e).getErrorCode().getMessage();
                    errorCode = new ErrorCode(code, message);
                } else {
                    errorCode = Errors.startSkillError(e.getMessage());
                }
                logger.error(e.getMessage(), e);
                /* 推送错误消息*/
                if ("true".equals(System.getProperty("local_dev"))) {
                    // With the system property local_dev set to "true", the pushed error text also
                    // carries the serialized stack trace.
                    PushMsgService.pushErrMsg(context, errorCode.getCode(), errorCode.getMessage() + "：" + JSONObject.toJSONString(e.getStackTrace()));
                } else {
                    PushMsgService.pushErrMsg(context, errorCode.getCode(), errorCode.getMessage());
                }
                Result result = new Result(errorCode);
                return JSON.toJSONString(result);
            }
        }
        // Reached when input is empty, the context is missing or has no skills, or no skill id
        // matches.
        Result result = new Result(new ErrorCode("500", "unknowError"));
        return JSON.toJSONString(result);
    }


    /**
     * Convenience overload that fixes the front-end trigger flag to "3" and sends immediately.
     */
    @Override
    public void sendUserChat(String chatSessionId, long skillId, String userInput) {
        GaiCosmicAppService.sendUserChat(chatSessionId, skillId, userInput, "3", true);

    }

    @Override
    public void sendUserChat(String chatSessionId, long skillId, String userInput, String fontendTriggerChat, boolean isSendImmediately) {
        GaiCosmicAppService.sendUserChat(chatSessionId, skillId, userInput, fontendTriggerChat, isSendImmediately);

    }

    /**
     * Reconfigures the sidebar from chat data and returns a JSON string with success, message and
     * code, carrying the chat session id in "data" on success. Page and session misses are
     * reported in the result instead of thrown.
     */
    @Override
    public String showSideBar(String rootPageId, String gaiInitConfigJson, String chatData) {

        JSONObject res = new JSONObject();

        // An empty rootPageId reports the no-root-page error; a page without a session or context
        // reports the sidebar-loading message.
        if (StringUtils.isEmpty(rootPageId)) {

            res.put("success", false);
            res.put("message", Errors.getMSERVICE_NO_ROOT_PAGE_ID().getMessage());
            res.put("code", Errors.getMSERVICE_NO_ROOT_PAGE_ID().getCode());

            return res.toJSONString();
        }

        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        if (null == rootPageIdContext) {
            res.put("success", false);
            res.put("message", Errors.getSIDEBAR_LOADING_MSG().getMessage());
            res.put("code", Errors.getSIDEBAR_LOADING_MSG().getCode());
            return res.toJSONString();
        }
        JSONObject jsonObject = JSON.parseObject(chatData);
        String chatSessionId = rootPageIdContext.getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            res.put("success", false);
            res.put("message", Errors.getSIDEBAR_LOADING_MSG().getMessage());
            res.put("code", Errors.getSIDEBAR_LOADING_MSG().getCode());
            return res.toJSONString();
        }
        JSONObject chatInfo = null;
        String input = jsonObject.getString("userInput");
        // Only a non-empty "userInput" builds chat info; selectedProcessId defaults to 0 and
        // sendMsg to false when absent.
        if (StringUtils.isNotEmpty(input)) {
            chatInfo = GaiCosmicAppService.buildChatObj(jsonObject.getLongValue("selectedProcessId"),
                    input, jsonObject.getString("fontEndTriggerChat"), jsonObject.getBooleanValue("sendMsg"),
                    context);
        }
        // The raw gaiInitConfigJson goes to changeSidebar, which parses it without an emptiness
        // check.
        ErrorCode errorCode = changeSidebar(rootPageId, gaiInitConfigJson, rootPageIdContext, chatInfo);
        if (errorCode != null) {
            res.put("success", false);
            res.put("message", errorCode.getMessage());
            res.put("code", errorCode.getCode());
            return res.toJSONString();
        }
        res.put("success", true);
        // The caller receives the chat session id so it can address later calls to the same
        // session.
        res.put("data", chatSessionId);

        return res.toJSONString();
    }

    /**
     * Pushes a button card for a chat: msg must be a JSON array of objects, whose "type" values
     * are lowercased before sending. Silently does nothing when the chat has no context.
     */
    @Override
    public void sendButtonCard(String chatId, String chatTraceId, String msg) {
        Context context = FlowCacheData.getContext(chatId);
        if (context == null) {
            return;
        }
        JSONArray jsonArray = JSON.parseArray(msg);
        for (Object json : jsonArray) {
            // Every element is cast to JSONObject, so an array holding a bare string or number
            // throws ClassCastException.
            JSONObject jsonObject = (JSONObject) json;
            //type 统一转小写
            if (StringUtils.isNotEmpty(jsonObject.getString("type"))) {
                jsonObject.put("type", jsonObject.getString("type").toLowerCase());
            }
        }
        JSONObject object = new JSONObject();
        object.put("buttonGroup", jsonArray);
        object.put("chatTraceId", chatTraceId);
        // Payload action "buttonCard" carrying the buttons as "buttonGroup" plus the trace id they
        // belong to.
        Map<String, Object> map = ResultVoHelper.buildResult("buttonCard", object);
        PushMsgService.doPush(context, map);
    }

    /**
     * Cancels the agent for the chat first, then asks the flow engine to stop the given task and
     * flow.
     */
    @Override
    public void stopChat(String chatId, String taskId, String flowId) {
        ChatService.agentCancel(chatId, 0L);
        Context context = FlowCacheData.getContext(chatId);
        FlowEngine.stopChat(context, taskId, flowId);

    }

    /**
     * Returns the session context as a plain map by serializing it to JSON and parsing it back; an
     * unknown chat yields an empty immutable map.
     */
    @Override
    public Map<String, Object> getChatContext(String chatId) {
        Context context = FlowCacheData.getContext(chatId);
        if (context != null) {
            return JSON.parseObject(JSON.toJSONString(context));
        }
        return Collections.emptyMap();
    }

    /**
     * Delegates to AudioServiceHelper for the configured audio model.
     */
    @Override
    public String getAudioModel() {
        return AudioServiceHelper.getAudioModel();
    }


    /**
     * Registers an uploaded file for a chat and pushes its stored ids and URLs back as a
     * saveFileResult. Oversized or rejected files produce a tip on the assistant page instead.
     */
    @Override
    public void saveFile(String chatSessionId, String content) {
        Context context = FlowCacheData.getContext(chatSessionId);
        FileMetadata fileMetadata = JSON.parseObject(content, FileMetadata.class);
        //后端主动设置成 "user"
        fileMetadata.setPurpose(PurposeEnum.USER.getId());
        // Images are matched by name suffix jpg, png or jpeg in any case and capped at 10485760
        // bytes; a 12 MB "photo.PNG" is refused here.
        String name = fileMetadata.getName();
        //图片文件限制 10M，其他文件限制 150M
        if ((name.toLowerCase().endsWith("jpg") || name.toLowerCase().endsWith("png") || name.toLowerCase().endsWith("jpeg")) && fileMetadata.getFileSize() > 10 * 1024 * 1024) {
            if (StringUtils.isNotEmpty(context.getAssistantPageId())) {
                IFormView view = SessionManager.getCurrent().getView(context.getAssistantPageId());
                if (view != null) {
                    view.showTipNotification(ResManager.loadKDString("图片文件大小不允许超过10M。", "GaiServiceImpl_15173190","ai-gai-mservice"));
                }
            }
            return;
        }
        // Any other file is capped at 157286400 bytes; a 12 MB "report.pdf" passes both checks.
        if (fileMetadata.getFileSize() > 150 * 1024 * 1024) {
            IFormView view = SessionManager.getCurrent().getView(context.getAssistantPageId());
            if (view != null) {
                view.showTipNotification(ResManager.loadKDString("普通文件大小不允许超过150M。", "GaiServiceImpl_15173191","ai-gai-mservice"));
            }
            return;
        }
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(fileMetadata.getName());
        fileInfo.setFileSize(fileMetadata.getFileSize());
        fileInfo.setFileType(fileMetadata.getFileType());
        fileInfo.setFileUrl(fileMetadata.getFileUrl());
        fileInfo = FileService.save(fileInfo);
        // A null save result is reported to the user as an unsupported file type.
        if (fileInfo == null) {
            IFormView view = SessionManager.getCurrent().getView(context.getAssistantPageId());
            if (view != null) {
                view.showTipNotification(ResManager.loadKDString("上传文件报错，不支持的文件的类型。", "GaiServiceImpl_15173192","ai-gai-mservice"));
            }
            return;
        }
        // The saved id and URLs replace those sent by the client before the metadata is pushed
        // back.
        fileMetadata.setFileId(StrUtils.longAsString(fileInfo.getId()));
        fileMetadata.setFileUrl(fileInfo.getFileUrl());
        fileMetadata.setPreviewUrl(fileInfo.getPreviewUrl());
        fileMetadata.setRealUrl(GaiFileUtils.getGaiFilePath(fileInfo.getRealUrl()));
        PushMsgService.pushResult(context, ResultActionType.saveFileResult.name(), fileMetadata);
    }

    /**
     * Wraps the model id in a parameter map and uses the same path as openNewAudio.
     */
    @Override
    public void openAudio(String chatSessionId, String audioModelId) {
        Map<String, Object> params = new HashMap<>();
        params.put("audioModelId", audioModelId);
        this.openNewAudio(chatSessionId, params);

    }

    /**
     * Opens an audio session for the chat and pushes either the AudioParam or an error object,
     * both under action openAudio. An unknown chat is only logged.
     */
    @Override
    public void openNewAudio(String chatSessionId, Map<String, Object> params) {
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            logger.error("error{}", chatSessionId);
            return;
        }

        String audioModelId = (String) params.get("audioModelId");
        // Error replies use the shape {"error": true, "errorMsg": text} so the front end can tell
        // them from an AudioParam.
        if (StringUtils.isEmpty(audioModelId)) {
            JSONObject data = new JSONObject();
            data.put("error", true);
            data.put("errorMsg", "audioModelId is empty");
            PushMsgService.pushResult(context, ResultActionType.openAudio.name(), data);
            return;
        }

        AudioParam audioParam = AudioServiceHelper.openAudio(audioModelId);
        // A null AudioParam is reported with a localized message asking the administrator to check
        // the model setup.
        if (audioParam == null) {
            JSONObject data = new JSONObject();
            data.put("error", true);
            data.put("errorMsg", ResManager.loadKDString("当前语音模型可能被禁用或删除，请联系管理员在“模型服务”中检查相关设置。", "GaiServiceImpl_0","ai-gai-mservice"));
            PushMsgService.pushResult(context, ResultActionType.openAudio.name(), data);
            return;
        }

        // A supplied timestamp is copied into the reply as text so the client can match the reply
        // to its request.
        if (params.get("timestamp") != null) {
            audioParam.setTimestamp(params.get("timestamp").toString());
        }
        PushMsgService.pushResult(context, ResultActionType.openAudio.name(), audioParam);
    }

    /**
     * Pushes a parsed message to the chat; unparseable input or an unknown chat is only logged.
     */
    @Override
    public void sendMessage(String chatSessionId, String message) {
        kd.ai.gai.core.util.Message parsed = JSON.parseObject(message, kd.ai.gai.core.util.Message.class);
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null || parsed == null) {
            logger.error("error{},{}", chatSessionId, message);
            return;
        }
        int index = parsed.getIndex();
        // At index 0 a new task id from ID.genLongId is registered under key 0L and the context
        // written back before the push; other indexes push with the existing task.
        if (index == 0) {
            context.putTask(0L, ID.genLongId() + "");
            FlowCacheData.putContext(chatSessionId, context);
        }
        PushMessageUtils.pushMessage(context, parsed);
    }

    /**
     * Parses reference data and pushes it to the bottom of the chat; an unknown chat or null parse
     * is only logged.
     */
    @Override
    public void sendReferenceBottom(String chatSessionId, String message) {
        ContextData parsed = JSON.parseObject(message, ContextData.class);
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null || parsed == null) {
            logger.error("error{},{}", chatSessionId, message);
            return;
        }
        PushMessageUtils.pushChatBottom(context, parsed);
    }

    /**
     * Resolves the page's view without plugins and lets FilePreview display the item in it.
     */
    @Override
    @Deprecated
    public void preview(String pageId, String context) {
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        ContextData.Item item = JSON.parseObject(context, ContextData.Item.class);
        new FilePreview(item, view).preview();
    }

    /**
     * Returns preview configuration for an item without needing a view.
     */
    @Override
    public Map<String, Object> previewConfig(String context) {
        ContextData.Item item = JSON.parseObject(context, ContextData.Item.class);
        FilePreview filePreview = new FilePreview(item);
        // 获取配置信息
        return filePreview.getPreviewConfig();
    }

    /**
     * Validates and reports feedback for a message, then pushes the stored feedback back. Content
     * longer than 255 characters throws before any lookup; an unknown chat skips reporting.
     */
    @Override
    public void saveMsgFeedback(String chatSessionId, String text) {
        Feedback feedback = JSON.parseObject(text, Feedback.class);
        if (StringUtils.length(feedback.getContent()) > 255) {
            throw new KDBizException(ResManager.loadKDString("内容长度不允许超过%1$s。", "GaiServiceImpl_15173193","ai-gai-mservice", 255));
        }
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context != null) {
            //上报用户反馈
            feedback = ChatService.reportUserFeedback(context, feedback);
            PushMsgService.pushResult(context, ResultActionType.saveMsgFeedback.name(), feedback);
        }
    }

    /**
     * Sends raw WebSocket data addressed by the context's assistant page, root page and control
     * ids; unknown chats are ignored.
     */
    public void sendWsData(String chatSessionId, Map<String, Object> data) {
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context != null) {
            PushMsgService.pushWSData(context.getAssistantPageId(), context.getRootPageId(), context.getControlId(), data);
        }
    }

    /**
     * Returns the agent messages recorded under a trace id as a JSON array string.
     */
    @Override
    public String getChatData(String chatTraceId) {
        List<Message> agentMessage = MessageService.getAgentMessage(chatTraceId);
        return JSON.toJSONString(agentMessage);
    }

    /**
     * Pushes a "button_group" card inside a multiMsg action for the chat's current task and trace.
     * Button "type" values are lowercased as in sendButtonCard.
     */
    @Override
    public void sendMultiButton(String chatSessionId, String msg) {
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            return;
        }
        JSONObject buttonGroup = new JSONObject();
        JSONArray actions = JSON.parseArray(msg);
        for (Object json : actions) {
            JSONObject jsonObject = (JSONObject) json;
            //type 统一转小写
            if (StringUtils.isNotEmpty(jsonObject.getString("type"))) {
                jsonObject.put("type", jsonObject.getString("type").toLowerCase());
            }
        }
        /*构建 button_group 卡片*/
        buttonGroup.put("cardType", "button_group");
        buttonGroup.put("actions", actions);
        // Resulting push: {time, actionList:[{type:"multiMsg",
        // data:{cards:[{cardType:"button_group", actions}], id, msgList:[], taskId,
        // chatTraceId}}]}.
        JSONObject object = new JSONObject();
        object.put("type", "multiMsg");
        JSONObject data = new JSONObject();
        data.put("cards", Collections.singletonList(buttonGroup));
        data.put("id", chatSessionId);
        data.put("msgList", new ArrayList<>());
        data.put("taskId", context.getTaskId());
        data.put("chatTraceId", context.getChatTraceId());
        object.put("data", data);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put("actionList", Collections.singletonList(object));
        PushMsgService.doPush(context, map);

    }

    /**
     * Same as the three-argument form with end set to true, so the waiting state is cleared after
     * the push.
     */
    @Override
    public void sendMultiMsg(String chatSessionId, String msg) {
        sendMultiMsg(chatSessionId, msg, true);
    }

    /**
     * Resumes a flow paused on a user question by passing the chosen options back through
     * FlowEngine.signal. The pending callback is read and removed in one step, so a second confirm
     * for the same question finds nothing and does nothing.
     */
    @Override
    public void confirmCard(String chatSessionId, List<String> confirmOptions) {
        // The cache entry key is the session id plus "_ASK_USER", stored in the session's own
        // cache.
        String askUserCallBackStr = FlowCacheData.getAndRemoveCache(chatSessionId, chatSessionId + "_ASK_USER");
        if (StringUtils.isNotBlank(askUserCallBackStr)) {
            // FlowRuntimeParserConfig is passed so the callback message is rebuilt with the flow
            // runtime's parsing rules.
            AskUserCallbackMessage askUserCallbackMessage = JSONObject.parseObject(askUserCallBackStr, AskUserCallbackMessage.class, new FlowRuntimeParserConfig());
            askUserCallbackMessage.setConfirmOptions(confirmOptions);
            Context context = FlowCacheData.getContext(chatSessionId);
            String assistantRoundId = askUserCallbackMessage.getAssistantRoundId();
            // The context is written back and trace data restored before signalling, so the
            // resumed flow runs with the assistant's round id already in place.
            context.setRoundId(assistantRoundId);
            FlowCacheData.putContext(context.getChatSessionId(), context);
            MaaSUtils.restoreTraceData(context);
            FlowEngine.signal(askUserCallbackMessage, askUserCallbackMessage, Errors.OK);
        }
    }

    /**
     * Opens a bill, app, workflow chart or menu in the given view from request data, then forwards
     * the view's queued actions to the main page. Requires String values for id, appId, billFormId
     * and billPkId.
     */
    private void showBillForm(Map<String, Object> requestData, IFormView view) {

        String chatSessionId = (String) requestData.get("id");
        String appId = (String) requestData.get("appId");
        String billFormId = (String) requestData.get("billFormId");
        String billPkId = (String) requestData.get("billPkId");
        String type = (String) requestData.get("type");
        String crossPageData = (String) requestData.get("crossPageData");
        String menuId = (String) requestData.get("menuId");

        Context context = FlowCacheData.getContext(chatSessionId);

        // Any of appId, billFormId or billPkId empty pushes an input-not-empty error to the chat
        // and opens nothing.
        if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(billFormId) || StringUtils.isEmpty(billPkId)) {
            PushMsgService.doPush(context, ResultVoHelper.buildErrMsg(Errors.getINPUT_NOT_EMPTY_ERROR(), chatSessionId, context));
            return;
        }
        if (StringUtils.isEmpty(menuId)) {
            // Without a menu id the bill itself is shown, using type and crossPageData.
            GaiUtils.showBillForm(view, appId, billFormId, billPkId, crossPageData, requestData, type);
        } else {
            // "home" opens the app; "openwf" opens the app and the workflow chart of billPkId in a
            // new main tab; any other value is treated as a menu.
            if (menuId.equals("home")) {
                OpenPageUtils.openApp(appId, null, null, view);
            } else if (menuId.equals("openwf")) {
                OpenStyle openStyle = new OpenStyle();
                String rootPageId = (String) requestData.get("rootPageId");
                openStyle.setShowType(ShowType.MainNewTabPage);
                FormShowParameter formShowParameter = view.getFormShowParameter();
                // The parent view's open style becomes NewTabPage and its parent page id is
                // cleared before opening, so the app and chart open as tabs.
                view.getParentView().getFormShowParameter().getOpenStyle().setShowType(ShowType.NewTabPage);
                view.getParentView().getFormShowParameter().setParentPageId(null);
                formShowParameter.setAppId(appId);
                formShowParameter.setRootPageId(rootPageId);
                OpenPageUtils.openApp(appId, null, null, view);
                WorkflowServiceHelper.viewFlowchart(view.getPageId(), billPkId, openStyle);
            } else {
                // 从缓存查询菜单对应的真实菜单id
                IAppCache appCache = EngineCache.getAppCache("menu_search");
                // The "menu_search" cache maps a given menu id to the real one; without a mapping
                // the given id is used unchanged.
                String cacheMenuId = appCache.get(menuId, String.class);
                if (StringUtils.isNotEmpty(cacheMenuId)) {
                    menuId = cacheMenuId;
                }
                OpenPageUtils.openMenu(view, menuId, AppMetadataCache.getAppInfo(appId).getId(), requestData);
            }
        }

        // Actions queued on the view by the opening calls above are collected here and forwarded,
        // since this view may not be the one the browser renders.
        List<Object> actionResult = view.getActionResult();
        Map<String, Object> arg = new HashMap<>(3);
        arg.put("pageId", view.getPageId());
        arg.put("actions", actionResult);
        Map<String, Object> commandMain = new HashMap<>();
        commandMain.put("a", "sendDynamicFormAction");
        // The command is sent to the main view's root page as "sendDynamicFormAction";
        // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead of
        // as $ref markers.
        commandMain.put("p", Collections.singletonList(arg));
        // 将页面动作推送到主页面
        PushMessage message = new PushMessage(PushMessageRange.RootPage, view.getMainView().getPageId(),
                JSON.toJSONString(Collections.singleton(commandMain), SerializerFeature.DisableCircularReferenceDetect));
        PushServiceHelper.push(message);
    }

    /**
     * Pushes one action parsed from msg as the only entry of actionList; with end true the waiting
     * state is pushed as done afterwards.
     */
    @Override
    public void sendMultiMsg(String chatSessionId, String msg, boolean end) {
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put("actionList", Collections.singletonList(JSON.parseObject(msg)));
        PushMsgService.doPush(context, map);
        if (end) {
            PushMsgService.pushWaitingDone(context);
        }
    }

    /**
     * Builds the session's skills in one of two ways. With a positive assistantId and searchAgent,
     * it loads the permitted skills for the app of the page's view and the user's licence groups.
     * Otherwise it copies the request's "agents" array.
     */
    private List<Skill> buildSkills(JSONObject config, boolean searchAgent) {
        if (config.getLongValue("assistantId") > 0 && searchAgent) {
            List<String> userBlgs = GaiLicenseUtils.getUserBLG(RequestContext.get().getCurrUserId());
            String pageId = config.getString("pageId");
            // The page id must name a view in the current session, since its form parameters
            // supply the app id.
            String appId = SessionManager.getCurrent().getViewNoPlugin(pageId).getFormShowParameter().getAppId();
            return SkillService.getPermissionList(config.getLongValue("assistantId"), appId, userBlgs);
        }
        // This branch needs an "agents" array in the config.
        JSONArray agents = config.getJSONArray("agents");
        List<Skill> skills = new ArrayList<>(agents.size());
        for (Object object : agents) {
            // Non-object entries in the array are skipped.
            if (object instanceof JSONObject) {
                JSONObject agent = (JSONObject) object;
                Skill skill = new Skill();
                skill.setId(agent.getString("id"));
                skill.setName(agent.getString("name"));
                // The type must be an exact Skill.Type constant name; an unknown name throws
                // IllegalArgumentException and a missing one NullPointerException.
                skill.setType(Skill.Type.valueOf(agent.getString("type")));
                skill.setNumber(agent.getString("number"));
                skill.setPicture(agent.getString("picture"));
                skills.add(skill);
            }
        }
        return skills;
    }

    /**
     * Checks that a model can embed content at the given dimension, using cosine as the vector
     * metric. Returns status "true" with errorCode "0", or status "false" with errorCode "1" and
     * the exception message.
     */
    @Override
    public Map<String, String> embeddingCheck(String llmNumber, String content, int dimension) {
        //创建 EmbeddingService 实例 调用 embedding 是否 可以使用
        EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(LLM.parse(llmNumber), VectorMetricType.parse("cosine"));
        embeddingService.setDimension(dimension);
        Result2User result2User = new Result2User();
        result2User.setContent(content);
        Map<String, String> resultMap = new HashMap<>();
        try {
            // Success means only that parsing the content did not throw; no embedding is returned.
            embeddingService.resultParse(result2User);
            resultMap.put("status", "true");
            resultMap.put("errorCode", "0");
            return resultMap;
        } catch (Exception e) {
            logger.error("embeddingCheck error:{}", e.getMessage());
            resultMap.put("status", "false");
            resultMap.put("errorCode", "1");
            resultMap.put("message", e.getMessage());
            return resultMap;
        }
    }

    /**
     * @param bizType   业务类型
     * @param bizId     业务id
     * @param desc      业务描述：用于描述业务大概内容
     * @param sourceCode 源码
     */
    @Override
    public Map<String, String> createSourceCode(String sourceCode,String bizType, String bizId, String desc) {


        // Empty bizType or bizId fails with errorCode "1" before any lookup.
        Map<String, String> resultMap = new HashMap<>();
        if (StringUtils.isEmpty(bizType) || StringUtils.isEmpty(bizId)) {
            resultMap.put("errorCode","1");
            resultMap.put("status","failed");
            resultMap.put("message",ResManager.loadKDString("请检查参数，bizType或bizId不能为空", "GaiServiceImpl_11","ai-gai-mservice"));
            return resultMap;
        }
        // A pair counts as existing when its stored record has a non-empty name value; such a pair
        // is not saved again.
        SourceCodeInfo sourceCodeInfo = SourceCodeDao.getSourceCodeInfo(bizType, bizId);
        String code = "";
        if (sourceCodeInfo != null) {
            code = sourceCodeInfo.getName();
        }
        if (StringUtils.isNotEmpty(code)) {
            resultMap.put("errorCode","1");
            resultMap.put("status","failed");
            resultMap.put("message",ResManager.loadKDString("该类型的业务id数据已存在，请勿重复创建！", "GaiServiceImpl_22","ai-gai-mservice"));
        }else{
            // New code is saved only in this branch, and the result reports errorCode "0" with
            // status "success".
            SourceCodeDao.saveSourceCode(sourceCode,bizType, bizId, desc);
            resultMap.put("errorCode","0");
            resultMap.put("status","success");
            return resultMap;
        }
        return resultMap;
    }

    /**
     * Returns the stored name value for the business type and id, or null when either key is empty
     * or no record exists.
     */
    @Override
    public String getSourceCodeById(String bizType, String bizId) {

        if (StringUtils.isEmpty(bizType) || StringUtils.isEmpty(bizId)) {
            logger.info("bizType or bizId is empty");
            return null;
        }
        SourceCodeInfo sourceCodeInfo = SourceCodeDao.getSourceCodeInfo(bizType, bizId);
        if (sourceCodeInfo != null) {
            return sourceCodeInfo.getName();
        }
        return null;
    }

    /**
     * Opens a bill or menu on the page and then reconfigures the sidebar from agent data,
     * returning a JSON string with success, message and code. Page and session misses are returned
     * as results, while empty menuData, agentData or a missing context throw.
     */
    @Override
    public String showBillFormAgent(String pageId,String rootPageId, String menuData, String agentData) {
        JSONObject res = new JSONObject();
        if (StringUtils.isEmpty(rootPageId)) {
            res.put("success", false);
            res.put("message", Errors.getMSERVICE_NO_ROOT_PAGE_ID().getMessage());
            res.put("code", Errors.getMSERVICE_NO_ROOT_PAGE_ID().getCode());
            return res.toJSONString();
        }
        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        if (null == rootPageIdContext) {
            res.put("success", false);
            res.put("message", Errors.getSIDEBAR_LOADING_MSG().getMessage());
            res.put("code", Errors.getSIDEBAR_LOADING_MSG().getCode());
            return res.toJSONString();
        }
        if (StringUtils.isEmpty(menuData)) {
            throw new KDBizException("menuData is empty");
        }
        if (StringUtils.isEmpty(agentData)) {
            throw new KDBizException("agentData is empty");
        }
        try {
            // menuData is read with Jackson into a generic map; invalid JSON surfaces as a
            // RuntimeException wrapping the parse error.
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> menu  = objectMapper.readValue(menuData, new TypeReference<Map<String, Object>>() {
            });
            String chatSessionId = rootPageIdContext.getChatSessionId();
            // showBillForm reads the chat session id from "id", so it is injected into the menu
            // map before the call.
            menu.put("id", chatSessionId);
            //显示单据
            showBillForm(menu, SessionManager.getCurrent().getViewNoPlugin(pageId));

            JSONObject jsonObject = JSON.parseObject(agentData);
            // Forcing switchSide true makes the pushed config switch the sidebar open.
            jsonObject.put("switchSide",true);

            Context context = FlowCacheData.getContext(chatSessionId);
            if (context == null) {
                throw new KDBizException("context is empty");
            }
            JSONObject chatInfo = null;
            String input = jsonObject.getString("userInput");
            if (StringUtils.isNotEmpty(input)) {
                chatInfo = GaiCosmicAppService.buildChatObj(jsonObject.getLongValue("selectedProcessId"),
                        input, jsonObject.getString("fontEndTriggerChat"), jsonObject.getBooleanValue("sendMsg"),
                        context);
            }
            ErrorCode errorCode = changeSidebar(rootPageId, jsonObject.toJSONString(), rootPageIdContext, chatInfo);
            if (errorCode != null) {
                res.put("success", false);
                res.put("message", errorCode.getMessage());
                res.put("code", errorCode.getCode());
                return res.toJSONString();
            }

        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        res.put("success", true);
        return res.toJSONString();
    }

    /**
     * Pushes a configuration update with refreshed consent, without starting processes or caching
     * params as changeSidebar does. Throws when the page has no root id or session; returns
     * silently when the JSON parses to null.
     */
    @Override
    public void changeConfig(String rootPageId, String gaiInitConfigJson) {
        if (StringUtils.isEmpty(rootPageId)) {
            throw new KDBizException(Errors.getMSERVICE_NO_ROOT_PAGE_ID());
        }

        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        if (null == rootPageIdContext) {
            throw new KDBizException(Errors.getMSERVICE_NO_CHAT_SESSION_ID());
        }
        //更新配置信息
        GaiInitConfig gaiInitConfig = JSON.parseObject(gaiInitConfigJson, GaiInitConfig.class);
        if (gaiInitConfig == null) {
            return;
        }
        Context context = FlowCacheData.getContext(rootPageIdContext.getChatSessionId());
        boolean userAgree = GptPrivacyHelper.isUserAgreeNewByClient(context.getUserId(), context);
        gaiInitConfig.setUserAgree(userAgree);
        logger.info("user2 {} GAIAGTREE:{}", context.getUserId(), userAgree);
        PushMsgService.pushChangeConfig(context, gaiInitConfig);
    }

    @Override
    public String startMaaSRequest(String chatSessionId, Map<String, String> paramMap) {

        return null;
    }

    /**
     * Serializes source code records keyed by skill id; any failure is logged and yields null
     * instead of an exception.
     */
    @Override
    public String getSourceCodeInfos(Map<Long, String> skillIdMap) {
        try {
            Map<Long, SourceCodeInfo> sourceCodeInfos = SourceCodeDao.getSourceCodeInfos(skillIdMap);
            return JSON.toJSONString(sourceCodeInfos);
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
    }

}
