package net.mivorio.dev715649.app1009484;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
