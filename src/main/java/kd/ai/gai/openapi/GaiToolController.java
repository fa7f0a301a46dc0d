/*
 * Registers the gai tool OpenAPI endpoint at /tool/aigc/search, documented with X-Secret-Id and
 * X-Secret-Key headers and a SearchCommonRequest body. The handler reads neither the body nor the
 * headers and always returns failure code ai.gai.50006 with the message api deprecated.
 */
package kd.ai.gai.openapi;

import java.io.Serializable;

import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonRequest;
import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiHeader;
import kd.bos.openapi.common.custom.annotation.ApiHeaders;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "gai", desc = "tool")
@ApiMapping("/tool")
public class GaiToolController implements Serializable {
    private final static Log logger = LogFactory.getLog(GaiToolController.class);

    @ApiPostMapping(value = "/aigc/search", desc = "AIGC enhanced search")
    @ApiHeaders({
            @ApiHeader(name = "X-Secret-Id", desc = ""),
            @ApiHeader(name = "X-Secret-Key", desc = "")
    })
    public CustomApiResult<@ApiResponseBody SearchCommonResponse> search(@ApiRequestBody SearchCommonRequest data) {
        // This gives the same deprecation response as the llm pass-through controller, so callers
        // get a failure result rather than an exception.
        return CustomApiResult.fail("ai.gai.50006", "api deprecated");
    }
}
