// Stand-in for the engine's third-party API tool caller: no third-party system is reachable here.
package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.domain.dto.agent.ThirdOpenAPI;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;

public class OpenAPIService {
    private static final OpenAPIService SERVICE = new OpenAPIService();

    public static OpenAPIService getService() { return SERVICE; }

    public BaseResult call(ThirdOpenAPI api) {
        throw new KDBizException("third-party API of tool " + api.getToolId() + " is not reachable");
    }
}
