package net.mivorio.dev715649.app1009484;

/**
 * The kinds of track a playlist holds, as its track type arrays name them in lower case: a file
 * bundled in the app's assets, a remote file, a live stream, and a podcast feed whose episodes
 * replace it when the playlist is expanded.
 */
public enum PlayerType {
    ASSET, FILE, STREAM, PODCAST;

    public boolean isStream() {
        return this == STREAM;
    }

    /** The type a track type array names; an unknown name is a remote file. */
    public static PlayerType fromName(String name) {
        for (PlayerType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return FILE;
    }
}
