package net.mivorio.dev715649.app1009484;

import android.os.Environment;

/**
 * The audio cache's policy.
 */
public class CachePrefs {

    /** Downloaded files are kept in the cache. */
    public static boolean isKeepDownloadsEnabled() {
        return true;
    }

    /** Queued downloads are not started again by themselves. */
    public static boolean isResumeQueuedEnabled() {
        return false;
    }

    /** The cache lives on external storage, so it can be used while that is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
