/*
 * Holds tracks in list order beside an order list of their indexes, which next and previous walk
 * when shuffle is on, with currentIndex as the shared cursor (-1 for none). PlaylistExpander
 * builds a playlist from resource arrays or from feeds it downloads and parses, and adds tracks
 * through add so that order grows with items. PlaylistLoader saves a playlist as JSON in private
 * app storage and rebuilds one from it, and read must succeed before createPlaylist. Both helpers
 * report through a volatile LoadState that another thread may set to CANCELLED, which their finish
 * never overwrites.
 */
package net.mivorio.dev715649.app1009484;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks, in the order the screen lists them, with the order they play in when
 * shuffled, the current track, the repeat and shuffle modes and the playback state. Bundled
 * tracks are assets in the playlist's folder.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a playlist comes from: built by the app from its resources. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Identity of the playlist: isSameAs compares only this, and the expander sets it to its path.
     */
    public String id;
    public String name;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String category;
    public String author;
    public String imageUrl;
    public long creationMillis;
    /**
     * From filesHash down, the fields are copied over by PlaylistExpander.build but are not
     * written by PlaylistLoader, so createPlaylist leaves them null.
     */
    public String filesHash;
    public String replacementHash;
    public String metadata;
    public String options;
    public String attributes;
    public String extras;

    /**
     * Tracks in the order the screen lists them; currentIndex and the entries of order are indexes
     * into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in playing order. */
    private List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    /**
     * The new index goes into order too, so order stays a permutation of 0..size-1; adding after a
     * shuffle puts the new track last in playing order.
     */
    void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Null for any index outside 0..size-1, including -1, so getCurrentItem is null when there
        // is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The audio cache's key for a track: its address. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared with AudioItem.isSameAs, and the first matching track wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new playing order holding every track once; the list order stays. */
    public void shuffle() {
        // Only order is permuted; items and currentIndex stay. In SEQUENTIAL mode positionOf and
        // indexAt ignore order, so the shuffle only shows once shuffleMode is SHUFFLE.
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in playing order. ONE_TRACK repeats the current track when it came
     * to its end; at the last track ALL_TRACKS goes back to the first and OFF stays, answering
     * false.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // When a track finished under ONE_TRACK, the current index stays and true tells the caller
        // to play it again; a MANUAL advance skips this and moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track playingPosition is -1, so this lands on position 0. Example,
        // shuffled with order [2, 0, 1] at index 0: its position is 1, so position 2 and the new
        // index is order.get(2) = 1.
        int position = playingPosition() + 1;
        // Only ALL_TRACKS wraps; OFF, and ONE_TRACK on a MANUAL advance, keep the current track.
        // Sequential with 3 tracks at index 2: position 3 >= 3, so ALL_TRACKS goes to index 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in playing order; before the first, ALL_TRACKS goes to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playingPosition() - 1;
        // Before the first position, or with no current track (position -2), only ALL_TRACKS with
        // a current track wraps to the last position; otherwise nothing changes and the answer is
        // false.
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** The place of a track in playing order. */
    private int positionOf(int index) {
        // In SEQUENTIAL mode list index and playing position are the same number; in SHUFFLE mode
        // the position is found by a linear search of order.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /** The track at a place in playing order. */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int playingPosition() {
        return currentIndex == -1 ? -1 : positionOf(currentIndex);
    }

    /** The same playlist: the same screen's list, whatever its tracks now are. */
    public boolean isSameAs(Playlist playlist) {
        // A null id matches nothing, not even another playlist with a null id; the tracks are not
        // compared.
        return playlist != null && id != null && id.equals(playlist.id);
    }

    /** The same playlist with the same tracks in the same list order, at the same current track. */
    public boolean equalsPlaylist(Playlist playlist) {
        // The playing order and the modes are not compared, so two playlists shuffled differently
        // still count as equal here; hasSameOrder checks the order.
        if (!isSameAs(playlist) || playlist.size() != size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist playlist) {
        return playlist != null && order.equals(playlist.order);
    }

    /** Whether loading is logged; it is not. */
    public static boolean isLoggingEnabled() {
        return false;
    }

    /** Whether the track types hold a podcast feed, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Only positions present in both arrays count, so a podcast type with no matching file
        // entry is ignored; an unknown type name counts as FILE.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (PlayerType.fromName(types[i]) == PlayerType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a playlist as JSON into the app's files with the time it was written, and reads one
     * back.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by a read in progress; callers
         * cancel by setting it here.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestampMillis;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * write needs this constructor, since it reads the playlist's tracks; the no-argument one
         * is for read and createPlaylist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private void finish(LoadState result) {
            // A cancel stays final: a later DONE or FAILED does not replace CANCELLED.
            if (state != LoadState.CANCELLED) {
                state = result;
            }
        }

        /** Reads the file; FileNotFoundException when it is absent, FAILED when it holds no playlist. */
        public void read(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The cancel check runs after each buffer, so a cancelled read stops early; the
                // partial text still goes on to the parse, and finish keeps the state CANCELLED
                // whatever it yields.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestampMillis = json.getLong("timestamp");
                finish(LoadState.DONE);
            } catch (JSONException e) {
                // Bad JSON or a missing timestamp is not thrown: the caller must check hasFailed
                // after read returns.
                finish(LoadState.FAILED);
            }
        }

        /**
         * Must follow a read that parsed a file, since it uses json. A missing required key or an
         * unknown enum name gives null and sets FAILED directly, not through finish, so this
         * replaces even CANCELLED.
         */
        public Playlist createPlaylist(Context context) {
            try {
                Playlist playlist = new Playlist();
                playlist.id = json.getString("id");
                // Fields that write left out because they were null come back as null through the
                // optString fallback.
                playlist.name = json.optString("name", null);
                playlist.folder = json.optString("folder", null);
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.description = json.optString("description", null);
                playlist.category = json.optString("category", null);
                playlist.author = json.optString("author", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.creationMillis = json.optLong("creationMillis");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri, title and type are required per track, and type must be an exact
                    // PlayerType constant name, as write stores it; description defaults to the
                    // empty string.
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.optString("description", ""), PlayerType.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    // The loaded playlist starts in list order with no current track, since write
                    // stores neither order nor currentIndex.
                    playlist.add(item);
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                return null;
            }
        }

        /**
         * The file is replaced whole in private storage and stamped with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("creationMillis", playlist.creationMillis).put("items", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                // JSONException is wrapped so callers only deal with IOException; both paths mark
                // FAILED before the exception leaves.
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a playlist: a screen's, from its four track arrays, or a playlist manager's expansion
     * of one, where each podcast feed entry is fetched and replaced by the feed's episodes.
     */
    public static class PlaylistExpander {

        /** The playlist's storage key, "folder/name": its id, and its folder of bundled tracks. */
        public String path;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String category;
        public String author;
        public String imageUrl;
        public long creationMillis;
        public String filesHash;
        public String replacementHash;
        public String metadata;
        public String options;
        public String attributes;
        public String extras;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Same states as PlaylistLoader; volatile so cancel from another thread stops expand
         * between entries.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * Uses nothing from the context; path and className stay null, so build gives a playlist
         * with a null id.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.className = name;
        }

        /** Adds the tracks of the four arrays as they stand. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                          int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // titles, descriptions and types must each hold at least as many entries as files, or
            // indexing throws ArrayIndexOutOfBoundsException; state is not touched, so build still
            // works from PENDING.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], PlayerType.fromName(types[i])));
            }
            return this;
        }

        /** Adds the tracks, each podcast feed replaced by its episodes; a feed that fails fails the build. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    PlayerType type = PlayerType.fromName(types[i]);
                    if (type == PlayerType.PODCAST) {
                        // The podcast entry's own title and description are not used; the feed's
                        // episodes and channel details stand in for it.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                finish(PlaylistLoader.LoadState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                finish(PlaylistLoader.LoadState.FAILED);
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            try (InputStream in = new URL(url).openStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String title = null;
                String text = null;
                String enclosure = null;
                boolean inItem = false;
                boolean inImage = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Each item starts with no title, text or enclosure, so nothing
                            // carries over from the previous episode.
                            title = text = enclosure = null;
                        } else if ("image".equals(tag)) {
                            // An image inside an item never counts as the channel image; outside
                            // one, an href sets imageUrl at once and a nested url element may set
                            // it again.
                            inImage = !inItem;
                            if (!inItem && parser.getAttributeValue(null, "href") != null) {
                                imageUrl = parser.getAttributeValue(null, "href");
                            }
                        } else if ("enclosure".equals(tag) && inItem) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if (Arrays.asList("title", "description", "category", "author", "url").contains(tag)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop's next() moves past it and the end-tag branch never
                            // sees it.
                            String value = parser.nextText().trim();
                            if ("title".equals(tag) && inItem) {
                                title = value;
                            } else if ("description".equals(tag)) {
                                if (inItem) {
                                    text = value;
                                } else {
                                    description = value;
                                }
                            } else if ("category".equals(tag) && !inItem) {
                                category = value;
                            } else if ("author".equals(tag) && !inItem) {
                                author = value;
                            } else if ("url".equals(tag) && inImage) {
                                imageUrl = value;
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(tag)) {
                            inItem = false;
                            // Items with no enclosure url are dropped; a missing title falls back
                            // to the enclosure url and a missing description to the empty string,
                            // and each episode is a FILE track.
                            if (enclosure != null) {
                                items.add(new AudioItem(enclosure, title != null ? title : enclosure,
                                        text != null ? text : "", PlayerType.FILE));
                            }
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    }
                }
            }
        }

        private void finish(PlaylistLoader.LoadState result) {
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = result;
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        /** The playlist built; null when a feed failed or the expansion was cancelled. */
        public Playlist build() {
            // A PENDING expander, one that only used addTracks, still builds.
            if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = className;
            // Folder is the path up to its last slash: "music/Jazz" gives "music", while a path
            // with no slash is its own folder.
            playlist.folder = path != null && path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.creationMillis = creationMillis != 0 ? creationMillis : System.currentTimeMillis();
            playlist.filesHash = filesHash;
            playlist.replacementHash = replacementHash;
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.attributes = attributes;
            playlist.extras = extras;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
