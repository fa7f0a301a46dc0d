// Stand-in for the engine's async runner: runs the task on another thread under the caller's request context.
package kd.ai.gai.core.trace.util;

import kd.ai.gai.core.thread.SSEThreadPool;
import kd.bos.context.RequestContext;

public class ThreadUtils {
    public static void execute(Runnable task) { SSEThreadPool.execute(task, RequestContext.get()); }
}
