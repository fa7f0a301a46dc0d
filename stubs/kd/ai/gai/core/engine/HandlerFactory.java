// Stand-in for the engine's handler chain and model calls: a plain model that answers from its input.
package kd.ai.gai.core.engine;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.domain.dto.OpenAIChatParams;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.OpenAIChatMessage;
import kd.ai.gai.core.engine.openai.OpenAIChatData;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.chat.ResponseObject;
import kd.ai.gai.core.sse.cache.LLMTokenSSEPublisher;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.Tables;

public class HandlerFactory {
    private static final Pattern WORD = Pattern.compile("\\p{IsHan}|[\\p{L}\\p{N}&&[^\\p{IsHan}]]+");

    public static Result runHandler(Context context, OpenAIChatMessage message) {
        LLM llm = message.getLlm();
        if (llm.getModelType() != LLM.ModelType.LLM) {
            return new Result(Errors.NO_LLM_4_AICC_SERVICE(llm.getNumber()));
        }
        String input = "";
        int promptTokens = 0;
        for (OpenAIChatParams.RoleMessage m : message.openAIChatParams.getMessages()) {
            promptTokens += words(m.content).size();
            input = "user".equals(m.getRole()) ? m.content : input;
        }
        Result result = answer(llm, input, promptTokens);
        if (message.openAIChatParams.getStream()) {
            String reply = result.getData().get("llmValue");
            for (int i = 0; i < reply.length(); i += 4) {
                LLMTokenSSEPublisher.pub(context.getLlmTokenPushHandler(), chunk(context, llm, reply.substring(i, Math.min(i + 4, reply.length()))));
            }
            LLMTokenSSEPublisher.pubLast(context.getLlmTokenPushHandler(), chunk(context, llm, null));
        }
        return result;
    }

    public static Result runHandler(Context context, APILLMMessage message) {
        String input = message.userInput + (message.paramMap == null || message.paramMap.isEmpty() ? "" : " " + message.paramMap);
        return answer(LLM.GENERAL_CHAT, input, words(input).size());
    }

    private static String chunk(Context context, LLM llm, String text) {
        OpenAIChatData chunk = new OpenAIChatData();
        chunk.setId(context.getChatSessionId());
        chunk.setObject(ResponseObject.STREAM.getValue());
        chunk.setCreated(System.currentTimeMillis() / 1000);
        chunk.setModel(llm.getNumber());
        OpenAIChatData.Choice choice = new OpenAIChatData.Choice();
        choice.setDelta(new OpenAIChatData.Delta(text, null, "assistant", null));
        choice.setFinish_reason(text == null ? "stop" : null);
        chunk.setChoices(Collections.singletonList(choice));
        return JSON.toJSONString(chunk);
    }

    private static Result answer(LLM llm, String input, int promptTokens) {
        String reply = ResManager.loadKDString("已收到：%1$s", "HandlerFactory_0", "ai-gai-core", input);
        Result result = new Result();
        result.getData().put("llmValue", reply);
        result.getData().put("finish_reason", "stop");
        result.getData().put("task_id", String.valueOf(newTask(llm, promptTokens, words(reply).size())));
        return result;
    }

    /** Lower-cased words; a Chinese character is one word. */
    public static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(text == null ? "" : text.toLowerCase());
        while (matcher.find()) {
            words.add(matcher.group());
        }
        return words;
    }

    /** Records a model call: task id, token counts in the local cache, aicc_task row. */
    public static long newTask(LLM llm, int promptTokens, int completionTokens) {
        long taskId = ID.genLongId();
        LocalMemoryCache cache = EngineCache.getLocalCache("LLM_TASK_TOKEN_KEY");
        cache.put("AICC_TASK_PROMPT_TOKENS" + taskId, promptTokens);
        cache.put("AICC_TASK_COMPLETION_TOKENS" + taskId, completionTokens);
        cache.put("AICC_TASK_TOTAL_TOKENS" + taskId, promptTokens + completionTokens);
        DynamicObject task = new DynamicObject("aicc_task");
        task.set("id", taskId);
        task.set("llm", llm.getNumber());
        Tables.save(task);
        return taskId;
    }
}
