/*
 * Registers the gai llm pass-through OpenAPI endpoint at /llm/llmRequest. The handler ignores its
 * parameter map and always answers with failure code ai.gai.50006 and the message api deprecated,
 * so no model request is made here.
 */
package kd.ai.gai.openapi;

import java.io.Serializable;
import java.util.Map;

import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "gai", desc = "llm透传")
@ApiMapping("/llm")
public class GaiLLMTransferController implements Serializable {
    private Log log = LogFactory.getLog(GaiLLMTransferController.class);
    @ApiPostMapping("/llmRequest")
    public CustomApiResult<@ApiResponseBody("返回参数") BaseResult> llmPromptRequest(@ApiParam("llm参数") Map<String, Object> paramMap) {
        return CustomApiResult.fail("ai.gai.50006", "api deprecated");
    }
}
