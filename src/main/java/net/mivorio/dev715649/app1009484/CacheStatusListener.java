package net.mivorio.dev715649.app1009484;

/**
 * A screen's listener for the audio cache's state changes.
 */
public interface CacheStatusListener extends CacheStatusCallback {
}
