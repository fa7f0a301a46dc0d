/*
 * Serves embedding and rerank model calls, plus session lookup, to SDK callers through string-in,
 * map-out methods. embedding and rerank both parse the request with fastjson into the nested
 * request classes. They then resolve the requested model number to an LLM type through getLlmType,
 * which queries the AiccService business service, pick an executor from the matching factory, and
 * copy its result fields into a map. A failed validation step returns early with an errCode and
 * errMsg pair. getOrCreateSession keeps conversation contexts in FlowCacheData, keyed by session
 * id.
 */
package kd.ai.gai.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.message.RerankMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.rerank.RerankService;
import kd.ai.gai.core.service.rerank.RerankServiceFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class GaiSDKServiceImpl implements GaiSDKService {

    public static final Log log = LogFactory.getLog(GaiSDKServiceImpl.class);

    @Override
    public Map<String, Object> embedding(String requestParam) {
        // A capacity of four matches the four keys the success path writes.
        Map<String, Object> retMap = new HashMap<>(4);

        // When parsing fails or yields null, nothing else runs and the response carries only .001.
        EmbeddingRequest embeddingRequest;
        try {
            embeddingRequest = JSON.parseObject(requestParam, EmbeddingRequest.class);
        } catch (JSONException e) {
            embeddingRequest = null;
        }
        if (embeddingRequest == null) {
            retMap.put("errCode", "GaiSDKService.001");
            retMap.put("errMsg", ResManager.loadKDString("请求参数格式不符，JSON转换失败", "GaiSDKServiceImpl_0", "ai-gai-mservice"));
            return retMap;
        }

        // The model must appear in the embedding list from AiccService; otherwise code .003 is
        // returned with the model name filled into the message.
        String llmType = getLlmType(embeddingRequest.getModel(), true);
        if (llmType == null) {
            retMap.put("errCode", "GaiSDKService.003");
            retMap.put("errMsg", String.format(ResManager.loadKDString("模型%s不存在。", "GaiSDKServiceImpl_1", "ai-gai-mservice"), embeddingRequest.getModel()));
            return retMap;
        }

        // The model string itself is tried first as an LLM name, and the registered llmType is
        // parsed only if that fails; .002 means neither resolves. rerank skips the first attempt.
        LLM llm = LLM.parse(embeddingRequest.getModel());
        if (llm == null) {
            llm = LLM.parse(llmType);
            if (llm == null) {
                retMap.put("errCode", "GaiSDKService.002");
                retMap.put("errMsg", ResManager.loadKDString("不支持的模型", "GaiSDKServiceImpl_2", "ai-gai-mservice"));
                return retMap;
            }
        }

        // metricType is passed through as parsed and is null when the request omits it.
        EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(llm, embeddingRequest.getMetricType());
        // Dimensions are optional; when absent, setDimension is not called and the executor keeps
        // its own setting.
        if (embeddingRequest.getDimensions() != null) {
            embeddingService.setDimension(embeddingRequest.getDimensions());
        }
        Result4Embedding result4Embedding = embeddingService.embedding(embeddingRequest.getInputs());
        // On this path errCode and errMsg come from the model result, so executor failures carry
        // the executor's codes rather than the GaiSDKService ones.
        retMap.put("errCode", result4Embedding.getCode());
        retMap.put("errMsg", result4Embedding.getErrMsg());
        retMap.put("vectorList", result4Embedding.getVectorList());
        retMap.put("totalTokens", result4Embedding.getUsedToken());
        log.info("没有来源标识，GaiSDKServiceImpl embedding接口请求,taskId: {}", result4Embedding.getTaskId());

        return retMap;
    }

    @Override
    public Map<String, String> rerank(String requestParam) {
        Map<String, String> retMap = new HashMap<>(4);

        RerankRequest rerankRequest;
        try {
            rerankRequest = JSON.parseObject(requestParam, RerankRequest.class);
        } catch (JSONException e) {
            rerankRequest = null;
        }
        if (rerankRequest == null) {
            retMap.put("errCode", "GaiSDKService.001");
            retMap.put("errMsg", ResManager.loadKDString("请求参数格式不符，JSON转换失败", "GaiSDKServiceImpl_0", "ai-gai-mservice"));
            return retMap;
        }

        // false selects the rerank model list instead of the embedding list.
        String llmType = getLlmType(rerankRequest.getModel(), false);
        if (llmType == null) {
            retMap.put("errCode", "GaiSDKService.003");
            retMap.put("errMsg", String.format(ResManager.loadKDString("模型%s不存在。", "GaiSDKServiceImpl_1", "ai-gai-mservice"), rerankRequest.getModel()));
            return retMap;
        }

        LLM llm = LLM.parse(llmType);
        if (llm == null) {
            retMap.put("errCode", "GaiSDKService.002");
            retMap.put("errMsg", ResManager.loadKDString("不支持的模型", "GaiSDKServiceImpl_2", "ai-gai-mservice"));
            return retMap;
        }

        RerankService rerankService = RerankServiceFactory.getExecutor(llm);

        // The requested model string, not the resolved llmType, goes into the message. topN is a
        // primitive, so it is 0 when the request leaves it out.
        RerankMessage rerankMessage = new RerankMessage(rerankRequest.getModel(),rerankRequest.getChunkList(),rerankRequest.getQuery(),rerankRequest.getTopN());

        ResultRerank resultRerank = rerankService.syncRerank(rerankMessage);
        retMap.put("errCode", resultRerank.getErrorCode());
        retMap.put("errMsg", resultRerank.getMessage());
        // The map holds only strings, so the rerank data is serialized to a JSON string here.
        retMap.put("data", JSON.toJSONString(resultRerank.getData()));
        log.info("没有来源标识，GaiSDKServiceImpl rarank接口请求,taskId: {}", resultRerank.getTaskId());
        return retMap;
    }

    /**
     * Returns the llmType of the first entry whose number equals serviceNumber ignoring case, or
     * null when serviceNumber is null or nothing matches. For example, model "ABC" matches an
     * entry numbered "abc". The list is fetched again from AiccService on every call, using
     * getEmbeddingList or getRerankList.
     */
    private String getLlmType(String serviceNumber, boolean isEmbedding) {
        String method = "getRerankList";
        if (isEmbedding) {
            method = "getEmbeddingList";
        }
        List<Map<String, Object>> result = (List) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", method);
        String llmType = null;

        for (Map<String, Object> map : result) {
            if (serviceNumber != null && serviceNumber.equalsIgnoreCase((String) map.get("number"))) {
                llmType = (String) map.get("llmType");
                break;
            }
        }

        return llmType;
    }

    /**
     * Returns the id under which the context is stored. When StringUtils.isEmpty reports the given
     * id empty, a random UUID is used, so the caller must keep the returned value for later calls.
     * An existing context is reused untouched and assistantId is then ignored; only a missing one
     * is created with the API_MSERVICE environment and cached.
     */
    @Override
    public String getOrCreateSession(String sessionId, long assistantId) {
        if (StringUtils.isEmpty(sessionId)) {
            sessionId = UUID.randomUUID().toString();
        }

        Context context = FlowCacheData.getContext(sessionId);
        if (Objects.isNull(context)) {
            context = Context.create(SLIDEENV.API_MSERVICE, sessionId, null, assistantId, null, null, null);
            FlowCacheData.putContext(sessionId, context);
            log.info("create new session {}", sessionId);
        }

        return sessionId;
    }

    /**
     * Filled by fastjson through the setters; keys missing from the JSON leave model, query and
     * chunkList null.
     */
    public static class RerankRequest {
        private String model;
        private String query;
        private int topN;
        private List<RerankChunk> chunkList;

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public int getTopN() {
            return topN;
        }

        public void setTopN(int topN) {
            this.topN = topN;
        }

        public List<RerankChunk> getChunkList() {
            return chunkList;
        }

        public void setChunkList(List<RerankChunk> chunkList) {
            this.chunkList = chunkList;
        }
    }

    /**
     * Keys missing from the JSON stay null, which decides whether dimensions is applied and what
     * metricType the factory receives.
     */
    public static class EmbeddingRequest {
        private List<String> inputs;
        private String model;
        private VectorMetricType metricType;
        private Integer dimensions;

        public List<String> getInputs() {
            return this.inputs;
        }

        public void setInputs(List<String> inputs) {
            this.inputs = inputs;
        }

        public String getModel() {
            return this.model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public VectorMetricType getMetricType() {
            return this.metricType;
        }

        public void setMetricType(VectorMetricType metricType) {
            this.metricType = metricType;
        }

        public Integer getDimensions() {
            return this.dimensions;
        }

        public void setDimensions(Integer dimensions) {
            this.dimensions = dimensions;
        }
    }
}
