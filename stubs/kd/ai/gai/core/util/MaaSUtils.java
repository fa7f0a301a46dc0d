// Stand-in for the engine's trace helpers: binds the session's request context to this thread.
package kd.ai.gai.core.util;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;

public class MaaSUtils {
    public static void restoreTraceData(Context context) { FlowCacheData.restoreRequestContext(context.getChatSessionId()); }
}
