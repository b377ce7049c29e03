package net.mivorio.dev715649.app1009484;

/**
 * What a track-info task found: the title, and for a live stream its status (0 offline), its
 * listeners (current, the stream's limit, peak, the server's maximum) and its bitrate.
 */
public class FetchResult {

    private static final FetchResult EMPTY = new FetchResult("");

    private final String title;
    public int status;
    public int currentListeners;
    public int streamMaxListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public FetchResult(String title) {
        this.title = title != null ? title : "";
    }

    /** The one result that stands for nothing fetched; compared by reference. */
    public static FetchResult empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
