// Stand-in for the engine's session cache: contexts, root pages and strings per session.
package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;

public class FlowCacheData {
    private static final Map<String, Context> CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<String, RootPageIdContext> ROOT_PAGES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> CACHES = new ConcurrentHashMap<>();

    public static Context getContext(String chatSessionId) {
        return chatSessionId == null ? null : CONTEXTS.get(chatSessionId);
    }

    public static void putContext(String chatSessionId, Context context) { CONTEXTS.put(chatSessionId, context); }

    public static RootPageIdContext getContextByRootPageId(String rootPageId) {
        return rootPageId == null ? null : ROOT_PAGES.get(rootPageId);
    }

    static void putRootPage(String rootPageId, RootPageIdContext rootPageIdContext) { ROOT_PAGES.put(rootPageId, rootPageIdContext); }

    /** Binds the request context that the session was created under to this thread. */
    public static void restoreRequestContext(String chatSessionId) {
        Context context = getContext(chatSessionId);
        RequestContext rc = context == null ? null : context.requestContext();
        if (rc != null) {
            RequestContextThreadBinder.bind(rc);
        }
    }

    public static void putCache(String chatSessionId, String key, String value) {
        CACHES.computeIfAbsent(chatSessionId, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static String getCache(String chatSessionId, String key) {
        Map<String, String> cache = CACHES.get(chatSessionId);
        return cache == null ? null : cache.get(key);
    }

    public static String getAndRemoveCache(String chatSessionId, String key) {
        Map<String, String> cache = CACHES.get(chatSessionId);
        return cache == null ? null : cache.remove(key);
    }
}
