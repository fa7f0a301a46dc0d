/*
 * Serves agent-platform tool calls as a microservice. call passes the JSON string to
 * validateParams, which checks it and loads the gai_tool record from cache; the record's tool_type
 * then picks the path. Third-party OpenAPI tools go to OpenAPIService, while Cosmic action,
 * internal MCP, REST API and MCP tools go to a service chosen by ToolServiceFactory. Each result
 * comes back serialized as JSON. The same paramsJson is parsed in validateParams and again in
 * whichever branch runs.
 */
package kd.ai.gai.mservice;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.domain.dto.agent.ThirdOpenAPI;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.agent.OpenAPIService;
import kd.ai.gai.core.service.agent.ToolServiceFactory;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * description
 *     【Agent 平台-微服务】工具调用 微服务接口
 */
public class GaiToolServiceImpl implements GaiToolService {

	private final static Log logger = LogFactory.getLog(GaiToolServiceImpl.class);

	/**
	 * Validation runs outside the try, so its KDBizException reaches the caller unchanged. A tool
	 * type that passes validation but matches no branch here gets an empty BaseResult as JSON.
	 */
	@Override
	public String call(String paramsJson) {
		logger.info(String.format("【Agent 平台-微服务】工具调用，paramsJson：%s", paramsJson));
		// 参数校验
		DynamicObject tool = validateParams(paramsJson);
		// 调用工具
		try {
			String toolType = tool.getString("tool_type");
			// 调用第三方OpenApi
			if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
				JSONObject paramObj = JSONObject.parseObject(paramsJson);
				ThirdOpenAPI api = paramObj.toJavaObject(ThirdOpenAPI.class);
				// The license check, keyed on the gai_tool entity and the tool id from the request
				// body, runs before the API is invoked.
				GPTLicenseHelper.checkLic("gai_tool", api.getToolId());

				// The session id and run id are copied from the top-level keys onto the request
				// after conversion.
				api.setChatSessionId(paramObj.getString("chatSessionId"));
				api.setRunId(paramObj.getLong("runId"));

				BaseResult br = OpenAPIService.getService().call(api);

				return JSONObject.toJSONString(br);
				// Cosmic扩展动作、内置MCP、RestApi、MCP工具
			} else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())
					|| StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())
					|| StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())
					|| StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
				JSONObject paramObj = JSONObject.parseObject(paramsJson);
				BaseAPI ca = paramObj.toJavaObject(BaseAPI.class);
				GPTLicenseHelper.checkLic("gai_tool", ca.getToolId());

				BaseResult br = ToolServiceFactory.getService(ca).call();

				return JSONObject.toJSONString(br);
			} else {
				return JSONObject.toJSONString(new BaseResult());
			}

		} catch (KDBizException e) {
			// A KDBizException from the license check or the tool call is rethrown as a new one
			// carrying only the message; other exceptions pass through untouched.
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Returns the loaded tool record or throws KDBizException. A request needs a non-empty body, a
	 * toolId other than null or 0, and a toolParams object.
	 */
	private DynamicObject validateParams(String paramsJson) {
		if (StringUtils.isEmpty(paramsJson)) {
			throw new KDBizException("request parameter empty，please check and try again。");
		}
		JSONObject paramObj = JSONObject.parseObject(paramsJson);
		Long toolId = paramObj.getLong("toolId");
		// Example: a body with "toolId":0 fails here even though 0 parses as a valid Long.
		if (toolId == null || toolId == 0L) {
			throw new KDBizException("request parameter toolId error，please check and try again。");
		}

		JSONObject toolParams = paramObj.getJSONObject("toolParams");
		if (toolParams == null) {
			throw new KDBizException("request parameter toolParams error，please check and try again。");
		}

		// 校验工具是否存在
		DynamicObject tool = BusinessDataServiceHelper.loadSingleFromCache(toolId, "gai_tool");
		if (tool == null) {
			throw new KDBizException("tool is not exist，please check and try again。");
		}
		String toolType = tool.getString("tool_type");
		if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
			throw new KDBizException("don't support call agent preset tool，please check and try again。");
		}

		// 校验operationId
		if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())
				|| StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())
				|| StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())
				|| StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
			// operationId is required for third-party OpenAPI, internal MCP, REST API and MCP
			// tools, but not for Cosmic actions, which call otherwise accepts.
			String operationId = paramObj.getString("operationId");
			if (StringUtils.isEmpty(operationId)) {
				throw new KDBizException("request parameter operationId error，please check and try again。");
			}
		}

		return tool;
	}
}
