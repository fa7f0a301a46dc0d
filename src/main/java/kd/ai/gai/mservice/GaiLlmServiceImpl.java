/*
 * Serves two operations: one returns, as JSON, the language models that are active, of type
 * LLM.ModelType.LLM and also in the instance list from AiccService; the other copies a task's
 * cached token counts into its stored aicc_task record. The listing echoes the requestId it reads
 * from requestParams back through APIResultHelper.buildOk. The token update only sees counts
 * already placed in the engine's local cache under keys that end in the task id, and writes
 * nothing when none are there.
 */
package kd.ai.gai.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.api.APIResultHelper;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.AiccService;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiLlmServiceImpl implements GaiLlmService {

    private static final Log log = LogFactory.getLog(GaiLlmServiceImpl.class);

    @Override
    public String getActiveLlmList(String requestParams, String bizParams) {
        JSONObject requestJson = JSON.parseObject(requestParams);
        String requestId = requestJson.getString("requestId");
        LLM[] llms = LLM.values();
        List<String> instanceList = AiccService.getAiccInstanceList();
        // Capacity is the number of LLM constants, which is an upper bound on how many items can
        // pass the filters below.
        List<Map<String, String>> list = new ArrayList<>(llms.length);
        Map<String, String> item;
        for (LLM llm : llms) {
            // Both checks must hold, so an active model of any other model type is skipped.
            if (llm.isActive() && llm.getModelType() == LLM.ModelType.LLM) {
                item = new HashMap<>();
                // An active model whose number is not in the AICC instance list is left out, and
                // the map just created for it is dropped.
                if (instanceList.contains(llm.getNumber())) {
                    item.put("number", llm.getNumber());
                    // The "number" and "llm" keys carry the same value, the model number.
                    item.put("llm", llm.getNumber());
                    item.put("name", llm.getName());
                    list.add(item);
                }
            }
        }
        // The response data has the shape {"list":[{"number","llm","name"},...]}, and the list is
        // empty when no model passes all checks.
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("list", list);
        return JSON.toJSONString(APIResultHelper.buildOk(requestId, resultData));
    }

    @Override
    public void updateTaskTokens(Long taskId) {
        // 更新模型调用任务的 token 消耗
        log.info("updateTaskTokens 更新模型调用任务日志：" + taskId);
        Map<String, Object> tokenMap = new HashMap<>();
        // Each cache key is a fixed prefix followed by the task id, so task 42 reads
        // "AICC_TASK_PROMPT_TOKENS42", "AICC_TASK_COMPLETION_TOKENS42" and
        // "AICC_TASK_TOTAL_TOKENS42".
        LocalMemoryCache localCache = EngineCache.getLocalCache("LLM_TASK_TOKEN_KEY");
        // Each count is optional, and only the counts found are added, so only those fields of the
        // task are overwritten.
        if (null != localCache.get("AICC_TASK_PROMPT_TOKENS" + taskId)) {
            log.info("updateTaskTokens 更新模型调用任务：" + taskId + " prompt token消耗：" + localCache.get("AICC_TASK_PROMPT_TOKENS" + taskId));
            tokenMap.put("prompttokens", localCache.get("AICC_TASK_PROMPT_TOKENS" + taskId));
        }
        if (null != localCache.get("AICC_TASK_COMPLETION_TOKENS" + taskId)) {
            log.info("updateTaskTokens 更新模型调用任务：" + taskId + " completion token消耗：" + localCache.get("AICC_TASK_COMPLETION_TOKENS" + taskId));
            tokenMap.put("completiontokens", localCache.get("AICC_TASK_COMPLETION_TOKENS" + taskId));
        }
        if (null != localCache.get("AICC_TASK_TOTAL_TOKENS" + taskId)) {
            log.info("updateTaskTokens 更新模型调用任务：" + taskId + " total token消耗：" + localCache.get("AICC_TASK_TOTAL_TOKENS" + taskId));
            tokenMap.put("totaltokens", localCache.get("AICC_TASK_TOTAL_TOKENS" + taskId));
        }
        Set<Map.Entry<String, Object>> entrySet = tokenMap.entrySet();
        // With no cached counts the method returns before loading the record, so nothing is read
        // or saved.
        if (entrySet.isEmpty()) {
            return;
        }
        // The keys double as field names, so if only the prompt and total counts were cached the
        // record loads with "prompttokens,totaltokens" and just those two fields are then set and
        // saved.
        String fieldName = entrySet.stream().map(e -> e.getKey()).collect(Collectors.joining(","));
        DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(taskId,
                "aicc_task",
                fieldName);
        for (Map.Entry<String, Object> entry : entrySet) {
            taskObject.set(entry.getKey(), entry.getValue());
        }
        SaveServiceHelper.update(taskObject);
    }
}
