// Stand-in for the engine's tool implementations: no action, MCP or REST system is reachable here.
package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;

public class ToolServiceFactory {
    public interface ToolService {
        BaseResult call();
    }

    public static ToolService getService(BaseAPI api) {
        return () -> {
            throw new KDBizException("service of tool " + api.getToolId() + " is not reachable");
        };
    }
}
