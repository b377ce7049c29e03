/*
 * Robolectric tests for the three playlist manager services and for Playlist. managerWorks runs
 * one manager through an expand with save, a load, stale and missing loads, and a cancel. It uses
 * its own Host, which records that manager's five broadcasts and serves an RSS feed reached
 * through the JVM proxy properties. The lambdas passed in read and write that manager's static
 * playlist and its stored status. The other tests build playlists offline from numbered asset
 * names and check repeat, shuffle and comparison. tearDown clears the proxy properties so they do
 * not carry into the next test.
 */
package net.mivorio.dev715649.app1009484;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * The extra keys are the same for all three managers; only the action and broadcast prefix
     * differs.
     */
    private static final String E = "net.mivorio.dev715649.app1009484.PlaylistManager.extra.";
    /**
     * A feed with a channel description and two items. After expansion the items sit at positions
     * 3 and 4 of a five-item list, and the channel description becomes the playlist's description.
     * ScreensTest edits this text to add an episode.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Example Podcast</title>"
            + "<description>Talks about bells</description><category>Music</category><author>Mivorio</author>"
            + "<image><url>http://podcasts.example.com/mivorio/cover.png</url></image>"
            + "<item><title>Episode 1</title><description>The first</description>"
            + "<enclosure url=\"http://podcasts.example.com/mivorio/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>The second</description>"
            + "<enclosure url=\"http://podcasts.example.com/mivorio/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * Created with no actions, so this host records no broadcasts. It only serves as the
     * application context holder and is stopped in tearDown.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Serves the shipped feed address through the JVM's proxy settings. */
    static void serveFeed(Host host) throws Exception {
        String local = host.serve("/mivorio/feed.xml", 200, "application/rss+xml", FEED.getBytes("UTF-8"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", local.replaceAll(".*:(\\d+)/.*", "$1"));
    }

    /**
     * filename may be null, as for CANCEL, which needs no file.
     */
    private Intent request(Class<?> manager, String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(E + "FILENAME", filename);
    }

    private void managerWorks(Class<?> manager, String prefix, Consumer<Playlist> set, Supplier<Playlist> get,
                              Function<ContextWrapper, PlaylistStatus> status) throws Exception {
        Set<String> actions = new HashSet<>();
        host.broadcasts.clear();
        // Host's constructor drops the shared LocalBroadcastManager, so the earlier listener stops
        // receiving. Counts start from zero for each manager, which the get(0) and size() == 1
        // checks rely on.
        Host listener = new Host(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // This gives the listener its own server and points the proxy port at it, replacing the
        // port from any earlier run.
        serveFeed(listener);
        ContextWrapper context = new ContextWrapper(host.app);
        // The descriptor's build gives an unexpanded playlist. Its id must come back on
        // PLAYLIST_EXPANDED, and the expansion replaces it.
        Playlist.PlaylistExpander descriptor = new Playlist.PlaylistExpander(host.app);
        descriptor.path = "Audio569355/playlist_0";
        descriptor.className = "net.mivorio.dev715649.app1009484.Audio569355";
        Playlist base = descriptor.build();
        set.accept(base);
        // The player comes from the listener's own map. After expansion it must hold the exact
        // expanded object, not a copy.
        AudioService player = listener.service(AudioService.class);
        player.setPlaylist(base);

        // The file is named after each manager, for example "Audio569357_PlaylistManager.json", so
        // the three runs never read each other's saves.
        String file = manager.getSimpleName() + ".json";
        listener.start(request(manager, prefix, "EXPAND", file)
                .putExtra(E + "FILES_RES_ID", R.array.Audio569355_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio569355_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio569355_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio569355_track_types)
                .putExtra(E + "SAVE_AFTER_EXPANDING", true));
        assertEquals(base.id, listener.received(prefix + "broadcast.PLAYLIST_EXPANDED").get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(1, listener.received(prefix + "broadcast.PLAYLIST_SAVED").size());
        assertEquals(PlaylistStatus.SAVED, status.apply(context));
        Playlist expanded = get.get();
        // The entries at 0 to 2 come from the resource arrays. The feed's two episodes follow at 3
        // and 4.
        assertEquals(5, expanded.size());
        assertEquals("Example Radio", expanded.getItem(2).title);
        assertEquals("Episode 1", expanded.getItem(3).title);
        assertEquals("http://podcasts.example.com/mivorio/2.mp3", expanded.getItem(4).uri);
        assertEquals("Talks about bells", expanded.description);
        assertEquals("Audio569355", expanded.folder);
        assertSame(expanded, player.getPlaylist());
        assertTrue(host.app.getFileStreamPath(file).exists());

        // Loading the saved file gives FRESH, and the playlist is equal in content to the expanded
        // one but a different object.
        listener.start(request(manager, prefix, "LOAD", file));
        assertEquals(PlaylistStatus.FRESH, status.apply(context));
        assertEquals(1, listener.received(prefix + "broadcast.PLAYLIST_LOADED").size());
        assertTrue(get.get().equalsPlaylist(expanded));
        assertFalse(get.get() == expanded);

        // Sleeping 5 ms makes the file older than the 1 ms maximum age in the next request, so the
        // load is refused as STALE.
        Thread.sleep(5);
        listener.start(request(manager, prefix, "LOAD", file).putExtra(E + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", listener.received(prefix + "broadcast.PLAYLIST_NOT_LOADED").get(0).getStringExtra(E + "STATUS"));
        // A file that does not exist is refused as NOT_FOUND, which is the second NOT_LOADED
        // broadcast.
        listener.start(request(manager, prefix, "LOAD", "missing.json"));
        assertEquals("NOT_FOUND", listener.received(prefix + "broadcast.PLAYLIST_NOT_LOADED").get(1).getStringExtra(E + "STATUS"));

        // A CANCEL sent with nothing running comes first. The LOAD after it is expected to end as
        // CANCELLED_LOADING and to be reported through ERROR.
        listener.start(request(manager, prefix, "CANCEL", null));
        listener.start(request(manager, prefix, "LOAD", file));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(context));
        assertEquals("CANCELLED_LOADING", listener.received(prefix + "broadcast.ERROR").get(0).getStringExtra(E + "STATUS"));
        listener.stop();
    }

    @Test
    public void theThreeManagersExpandSaveLoadAndCancelAlike() throws Exception {
        // Each manager exposes its static playlist under different names, so these are passed in
        // as method references.
        managerWorks(Audio569355_PlaylistManager.class, Audio569355_PlaylistManager.getActionPrefix(),
                Audio569355_PlaylistManager::setSharedPlaylist, Audio569355_PlaylistManager::getSharedPlaylist,
                Audio569355_PlaylistManager::readStatus);
        managerWorks(Audio569356_PlaylistManager.class, Audio569356_PlaylistManager.getActionPrefix(),
                Audio569356_PlaylistManager::setLoadedPlaylist, Audio569356_PlaylistManager::getLoadedPlaylist,
                Audio569356_PlaylistManager::readStatus);
        managerWorks(Audio569357_PlaylistManager.class, Audio569357_PlaylistManager.getActionPrefix(),
                Audio569357_PlaylistManager::setCurrentPlaylist, Audio569357_PlaylistManager::getCurrentPlaylist,
                Audio569357_PlaylistManager::readStatus);
    }

    @Test
    public void aFeedThatCannotBeFetchedFailsTheExpansion() throws Exception {
        Host listener = new Host(Audio569357_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        // Only /other is served. No context matches the feed's path, so the proxied feed request
        // gets HttpServer's 404.
        listener.serve("/other", 200, "text/plain", new byte[1]);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(listener.server.getAddress().getPort()));
        Playlist.PlaylistExpander descriptor = new Playlist.PlaylistExpander(host.app);
        descriptor.path = "Audio569355/playlist_0";
        Audio569357_PlaylistManager.setCurrentPlaylist(descriptor.build());
        // An empty filename and no save flag are used; the expansion must fail with
        // ERROR_EXPANDING before anything is saved.
        listener.start(request(Audio569357_PlaylistManager.class, Audio569357_PlaylistManager.ACTION_PREFIX, "EXPAND", "")
                .putExtra(E + "FILES_RES_ID", R.array.Audio569355_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio569355_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio569355_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio569355_track_types));
        assertEquals("ERROR_EXPANDING", listener.received(Audio569357_PlaylistManager.BROADCAST_PLAYLIST_ERROR).get(0)
                .getStringExtra(E + "STATUS"));
        listener.stop();
    }

    /**
     * Builds a playlist with no network or resources. The names t0.wav up to t(size-1).wav serve
     * as files, titles and descriptions, and every track type is "asset".
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio569357/playlist_0", "x");
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        expander.repeatMode = repeat;
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // With OFF, next at the last track and previous at the first both return false, and the
        // index stays where it was.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        // With ALL_TRACKS, next from index 2 wraps to 0 and previous from 0 wraps back to 2.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // With ONE_TRACK, a COMPLETED advance stays on index 1, while a MANUAL one still moves on
        // to 2.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheList() {
        // Twenty tracks make an unchanged order after shuffle a 1 in 20! chance, about 1 in 2.4 *
        // 10^18, so the hasSameOrder check is safe against chance.
        Playlist shuffled = playlist(20, Playlist.RepeatMode.OFF);
        Playlist plain = playlist(20, Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        assertFalse(shuffled.hasSameOrder(plain));
        assertTrue(shuffled.equalsPlaylist(plain));
        Set<Integer> played = new HashSet<>();
        // Starting at -1, the first MANUAL next picks a track. With OFF the loop stops when next
        // returns false, and each index must appear once, 20 in all.
        shuffled.setCurrentIndex(-1);
        while (shuffled.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(shuffled.getCurrentIndex()));
        }
        assertEquals(20, played.size());
        // Shuffling changes only the play order; getItem by position still returns the original
        // list order.
        assertEquals("t0.wav", shuffled.getItem(0).uri);
    }

    @Test
    public void playlistsAndTracksCompareByIdAndContent() {
        Playlist a = playlist(2, Playlist.RepeatMode.OFF);
        Playlist longer = playlist(3, Playlist.RepeatMode.OFF);
        // isSameAs must hold for playlists built from the same path even when their sizes differ,
        // while equalsPlaylist compares content and tells them apart.
        assertTrue(a.isSameAs(longer));
        assertFalse(a.equalsPlaylist(longer));
        Playlist other = new Playlist.PlaylistExpander("Audio569355/playlist_0", "x").build();
        assertFalse(a.isSameAs(other));
        // An item built with the same uri and title as entry 0 must count as the same as that
        // entry only.
        AudioItem item = new AudioItem("t0.wav", "t0.wav", "", PlayerType.ASSET);
        assertTrue(item.isSameAs(a.getItem(0)));
        assertFalse(item.isSameAs(a.getItem(1)));
        assertEquals(1, longer.indexOfUri("t1.wav"));
        // A position past the end gives null rather than an exception.
        assertNull(a.getItem(5));
    }
}
