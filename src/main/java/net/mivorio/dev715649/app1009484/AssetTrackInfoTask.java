/*
 * Reads the tags of a track bundled in the assets. fetch points a MediaMetadataRetriever at the
 * asset's byte range, and MediaTrackInfoTask.read turns the retriever into the FetchResult.
 */
package net.mivorio.dev715649.app1009484;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    public AssetTrackInfoTask(Callbacks callbacks) {
        super(callbacks);
    }

    public AssetTrackInfoTask(TrackInfoListener trackInfoListener) {
        super(trackInfoListener);
    }

    @Override
    protected FetchResult fetch(AssetFileDescriptor file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can cover only a slice
            // of the packed application file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return MediaTrackInfoTask.read(this, retriever);
        } finally {
            // This runs whether read returns or throws, so fetch always releases the retriever and
            // closes the descriptor it was handed.
            retriever.release();
            file.close();
        }
    }
}
