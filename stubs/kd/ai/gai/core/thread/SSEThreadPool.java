// Stand-in for the engine's SSE thread pool: runs a task on a pool thread with the request context bound.
package kd.ai.gai.core.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;

public class SSEThreadPool {
    private static final ExecutorService POOL = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1, TimeUnit.SECONDS, new SynchronousQueue<>());

    public static void execute(Runnable task, RequestContext rc) {
        POOL.execute(() -> {
            RequestContextThreadBinder.bind(rc);
            task.run();
        });
    }
}
