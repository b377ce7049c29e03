package net.mivorio.dev715649.app1009484;

/**
 * Told of every state change of an item in an {@link AudioCacheMap}.
 */
public interface CacheStatusCallback {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
