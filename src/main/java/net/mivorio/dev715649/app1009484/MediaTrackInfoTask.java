package net.mivorio.dev715649.app1009484;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track in a file or at a URL.
 */
public class MediaTrackInfoTask extends TrackInfoTask<String> {

    public MediaTrackInfoTask(Listener listener) {
        super(listener);
    }

    public MediaTrackInfoTask(Callbacks callbacks) {
        super(callbacks);
    }

    public MediaTrackInfoTask(TrackInfoListener trackInfoListener) {
        super(trackInfoListener);
    }

    @Override
    protected FetchResult fetch(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return read(this, retriever);
        } finally {
            retriever.release();
        }
    }

    /** FetchResult.empty(), since a file is no stream; the retriever's artist, album and year go to the task's tags. */
    static FetchResult read(TrackInfoTask<?> task, MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        task.trackInfo = info;
        return FetchResult.empty();
    }
}
