/*
 * Exposes monitor log endpoints under /monitor: two POST calls save step and event logs, and two
 * GET calls read step logs by chat session id or by session id. Each endpoint first checks a
 * permission through PermUtils and returns a failure result when it is missing. Persistence and
 * queries go to MonitorServiceHelper, and the save calls also record elapsed time through
 * APIDetailService. Every exception is caught and turned into a failure result carrying its
 * message, so none escapes to the caller.
 */
package kd.ai.gai.openapi;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.UUID;

import kd.ai.gai.core.service.APIDetailService;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.entity.EventLog;
import kd.ai.gai.core.trace.entity.EventLogResult;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;
import kd.ai.gai.core.trace.util.CommonUtil;
import kd.ai.gai.core.trace.util.PermUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.StringUtils;

/**
 * <p>
 * description 监控
 */
@ApiController(value = "gai", desc = "monitor log")
@ApiMapping("/monitor")
public class MonitorServiceController implements Serializable {
    private final static Log logger = LogFactory.getLog(MonitorServiceController.class);

    /**
     * The timer starts before the permission check, so the recorded duration covers the check, id
     * generation and the save. A denied request returns before any APIDetailService record is
     * written.
     */
    @ApiPostMapping(value = "/saveStepLog", desc = "GPT Step log API")
    public CustomApiResult<@ApiResponseBody StepLogResult> saveStepLog(@ApiRequestBody StepLog log) {
        long startTime = System.currentTimeMillis();
        try {
            // 校验是否有新增权限
            boolean flag = PermUtils.hasAddLogPermission();
            logger.info("API 调用，saveStepLog，是否有新增权限：{}", flag);
            if (!flag) {
                return CustomApiResult.fail(BaseResult.FAILED, ResManager.loadKDString("无新增权限", "MonitorServiceController_2", "ai-gai-mservice"));
            }
            // 如果chatSessionId为空，自动生成
            if (StringUtils.isEmpty(log.getChatSessionId())) {
                // A missing or empty id becomes a random UUID with its dashes removed, so the
                // 36-character UUID text turns into 32 hex characters and the helper always
                // receives a non-empty id.
                log.setChatSessionId(UUID.randomUUID().toString().replaceAll("-", ""));
            }
            StepLogResult stepLogResult = MonitorServiceHelper.saveStepLog(log);
            // This endpoint records under code 010, with status 0 on success and BaseResult.FAILED
            // on failure; saveEventLog uses 011.
            APIDetailService.insert("010", System.currentTimeMillis() - startTime, "0", "");
            return CustomApiResult.success(stepLogResult);
        } catch (Exception e) {
            logger.error(String.format("save step log error : %s", CommonUtil.getStackTrace(e)));
            // If the success-path insert itself throws, control also lands here and a second
            // record with the failed status is written.
            APIDetailService.insert("010", System.currentTimeMillis() - startTime, BaseResult.FAILED, "");
            // The exception message becomes the failure text returned to the caller, while the
            // full stack trace goes only to the log.
            return CustomApiResult.fail(BaseResult.FAILED, e.getMessage());
        }
    }

    /**
     * Follows the same steps as saveStepLog, with the event helper and API code 011.
     */
    @ApiPostMapping(value = "/saveEventLog", desc = "GPT Event log API")
    public CustomApiResult<@ApiResponseBody EventLogResult> saveEventLog(@ApiRequestBody EventLog log) {
        long startTime = System.currentTimeMillis();
        try {
            // 校验是否有新增权限
            boolean flag = PermUtils.hasAddLogPermission();
            logger.info("API 调用，saveStepLog，是否有新增权限：{}", flag);
            if (!flag) {
                return CustomApiResult.fail(BaseResult.FAILED, ResManager.loadKDString("无新增权限", "MonitorServiceController_2", "ai-gai-mservice"));
            }
            // 如果chatSessionId为空，自动生成
            if (StringUtils.isEmpty(log.getChatSessionId())) {
                log.setChatSessionId(UUID.randomUUID().toString().replaceAll("-", ""));
            }
            EventLogResult eventLogResult = MonitorServiceHelper.saveEventLog(log);
            APIDetailService.insert("011", System.currentTimeMillis() - startTime, "0", "");
            return CustomApiResult.success(eventLogResult);
        } catch (Exception e) {
            logger.error(String.format("save event log error : %s", CommonUtil.getStackTrace(e)));
            APIDetailService.insert("011", System.currentTimeMillis() - startTime, BaseResult.FAILED, "");
            return CustomApiResult.fail(BaseResult.FAILED, e.getMessage());
        }
    }

    /**
     * The query endpoints check the query permission instead of the add permission and write no
     * APIDetailService record, on success or failure.
     */
    @ApiGetMapping(value = "/queryStepLogsByChatSessionId", desc = "Query all Step logs by ChatSessionId")
    public CustomApiResult<@ApiResponseBody JSONObject> queryStepLogsByChatSessionId(@ApiParam(value = "chatSessionId", required = true) String chatSessionId) {
        try {
            // 校验是否有查询权限
            boolean flag = PermUtils.hasQueryLogPermission();
            logger.info("API 调用，saveStepLog，是否有查询权限：{}", flag);
            if (!flag) {
                return CustomApiResult.fail(BaseResult.FAILED, ResManager.loadKDString("无查询权限", "MonitorServiceController_5", "ai-gai-mservice"));
            }
            // The helper's JSONObject is returned as the success payload as is, so its shape is
            // set by MonitorServiceHelper.
            JSONObject data = MonitorServiceHelper.queryStepLogsByChatSessionId(chatSessionId);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            logger.error(String.format("query step log error : %s", CommonUtil.getStackTrace(e)));
            return CustomApiResult.fail(BaseResult.FAILED, e.getMessage());
        }
    }

    /**
     * The sessionId is a primitive long marked required, unlike the string chatSessionId of the
     * previous query.
     */
    @ApiGetMapping(value = "/queryStepLogsBySessionId", desc = "Query all Step logs by sessionId")
    public CustomApiResult<@ApiResponseBody JSONObject> queryStepLogsBySessionId(@ApiParam(value = "sessionId", required = true) long sessionId) {
        try {
            // 校验是否有查询权限
            boolean flag = PermUtils.hasQueryLogPermission();
            logger.info("API 调用，saveStepLog，是否有查询权限：{}", flag);
            if (!flag) {
                return CustomApiResult.fail(BaseResult.FAILED, ResManager.loadKDString("无查询权限", "MonitorServiceController_5", "ai-gai-mservice"));
            }
            JSONObject data = MonitorServiceHelper.queryStepLogsBySessionId(sessionId);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            logger.error(String.format("query step log error : %s", CommonUtil.getStackTrace(e)));
            return CustomApiResult.fail(BaseResult.FAILED, e.getMessage());
        }
    }

}
