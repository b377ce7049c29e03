package net.mivorio.dev715649.app1009484;

/**
 * One entry of the audio cache: a URL's local file, whether the file is kept, its state and a
 * value the screens may set.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    private static final CacheItem EMPTY = new CacheItem("", "");

    public final String key;
    public String path;
    public String fileName;
    public boolean keep;
    public CacheState state = CacheState.NONE;
    public int value;

    public CacheItem(String key, String path) {
        this.key = key;
        setPath(path);
    }

    void setPath(String path) {
        this.path = path;
        this.fileName = path.substring(path.lastIndexOf('/') + 1);
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
