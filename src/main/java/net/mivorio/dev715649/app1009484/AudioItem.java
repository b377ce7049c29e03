/*
 * Describes one playlist track: fixed address, title, description and type, plus tag fields filled
 * in later. It travels between components as a Parcelable. isSameAs and areSame compare only
 * address and title.
 */
package net.mivorio.dev715649.app1009484;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (an asset name in the playlist's folder, a file path or a
 * URL), title, description, type and the tags read from it.
 */
public class AudioItem implements Parcelable {

    /**
     * empty() returns this one shared instance each time, not a new item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final PlayerType type;
    /**
     * The three tags start null. They are the only fields that can change after construction.
     */
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, PlayerType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == PlayerType.ASSET;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** A remote track's address means something to whoever it is shared with. */
    public boolean hasShareableUri() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem item) {
        // A null item gives false. Description, type and tags are ignored, so two items that
        // differ only in those count as the same.
        return item != null && uri.equals(item.uri) && title.equals(item.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and a non-null item are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written as its enum name, which createFromParcel turns back with valueOf.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls return uri,
            // title and description in the order they were written. The reads must keep the same
            // order as writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    PlayerType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
