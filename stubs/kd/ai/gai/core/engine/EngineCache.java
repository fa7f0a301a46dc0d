// Stand-in for the engine's named cache regions, held in memory.
package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.IAppCache;

public class EngineCache {
    private static final Map<String, Region> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache getAppCache(String name) { return REGIONS.computeIfAbsent(name, n -> new Region()); }

    public static LocalMemoryCache getLocalCache(String name) { return REGIONS.computeIfAbsent(name, n -> new Region()); }

    private static class Region implements IAppCache, LocalMemoryCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) { return values.get(key); }

        @Override
        public <T> T get(String key, Class<T> type) { return type.cast(values.get(key)); }

        @Override
        public void put(String key, Object value) { values.put(key, value); }
    }
}
