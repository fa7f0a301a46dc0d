// Stand-in for the host platform's local key/value cache.
package kd.bos.cache;

public interface LocalMemoryCache {
    Object get(String key);

    void put(String key, Object value);
}
