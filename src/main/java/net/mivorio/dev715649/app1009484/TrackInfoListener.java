package net.mivorio.dev715649.app1009484;

/**
 * Told the tags a track-info task read from a file; null when it read none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
