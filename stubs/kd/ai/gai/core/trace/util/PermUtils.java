// Stand-in for the engine's trace-log permission checks, on the "gai_trace_log" items of the gai app.
package kd.ai.gai.core.trace.util;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermUtils {
    public static boolean hasAddLogPermission() { return has("add"); }

    public static boolean hasQueryLogPermission() { return has("query"); }

    private static boolean has(String item) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo("gai").getId(), "gai_trace_log", item);
    }
}
