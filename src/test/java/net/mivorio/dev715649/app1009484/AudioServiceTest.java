/*
 * Drives AudioService through intents under Robolectric. The Host starts the service and records
 * the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts. Each test builds a bundled
 * playlist, binds to the started service, and hands it the playlist. It then sends play, pause,
 * previous, next and stop commands and checks the recorded states and the now-playing text. The
 * shadow media player gives every source a two-second length and reports the BROKEN source as
 * unplayable, which drives the end-of-playlist and error cases.
 */
package net.mivorio.dev715649.app1009484;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * B prefixes the service's broadcast actions and X its extra keys.
     */
    private static final String B = "net.mivorio.dev715649.app1009484.broadcast.";
    private static final String X = "net.mivorio.dev715649.app1009484.extra.";
    /**
     * The one source the media info provider below reports as unplayable.
     */
    private static final String BROKEN = "http://media.example.com/mivorio/waves.wav";

    private final Host host = new Host(B + "STATE_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED", B + "ERROR");
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's media: every track plays for two seconds, but the remote file cannot be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BROKEN))
                ? null : new ShadowMediaPlayer.MediaInfo(2000, 0));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "Audio569357/playlist_0";
        playlist = expander.addTracks(host.app, R.array.Audio569357_track_files, R.array.Audio569357_track_titles,
                R.array.Audio569357_track_descriptions, R.array.Audio569357_track_types).build();
        // Started first and then bound, so the test holds the same running instance that handles
        // the later intents.
        AudioService started = host.start(new Intent("net.mivorio.dev715649.app1009484.audio.action.START", null,
                host.app, AudioService.class));
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) started.onBind(new Intent());
        service = binder.reference.get();
        // Set before any command, so the track indices sent below refer to this playlist.
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * A negative index omits TRACK_INDEX, so the service acts on its current track.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(X + "TRACK_INDEX", index);
        }
        host.start(intent);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.received(B + "STATE_CHANGED")) {
            states.add(intent.getStringExtra(X + "STATE"));
        }
        // Clears every recorded broadcast, errors included, so each call sees only what happened
        // since the last one.
        host.broadcasts.clear();
        return states;
    }

    @Test
    public void playsPausesMovesAndStops() {
        // Index 1 is "Wind". A first play passes through Preparing before Playing.
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Wind", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertEquals("[Paused]", states().toString());
        // Playing the paused track again resumes it, so only Playing is reported and no second
        // Preparing.
        send(service.getPlayAction(), 1);
        assertEquals("[Playing]", states().toString());

        send(service.getPreviousAction(), -1);
        assertEquals("Rain", service.getNowPlayingText());
        send(service.getNextAction(), -1);
        assertEquals("Wind", service.getNowPlayingText());

        // Discards the states caused by previous and next, so the next check sees only the stop.
        states();
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("[Stopped]", states().toString());
    }

    @Test
    public void theEndOfTheLastTrackStopsOrWrapsByTheRepeatMode() {
        send(service.getPlayAction(), 3);
        // 2100 ms is 100 ms past the 2000 ms track length, enough for completion to fire on the
        // last track, index 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());

        // With ALL_TRACKS the end of the last track wraps to index 0, "Rain", instead of stopping.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isPlaying());
        assertEquals("Rain", service.getNowPlayingText());
    }

    /**
     * The play request names a playlist the service does not hold, together with a PendingIntent
     * that starts that playlist's manager. The service stays stopped until the manager has loaded
     * the playlist, and only then plays "Chime".
     */
    @Test
    public void aPlayForAnotherPlaylistHasItsManagerLoadItFirst() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "Audio569355/playlist_0";
        Playlist other = expander.addTracks(host.app, R.array.Audio569355_track_files, R.array.Audio569355_track_titles,
                R.array.Audio569355_track_descriptions, R.array.Audio569355_track_types).build();
        // Writes the playlist as JSON, so the manager started by the load intent has a file to
        // read.
        new Playlist.PlaylistLoader(other).write(host.app, "Audio569355_playlist.json");
        Intent load = Audio569355_PlaylistManager.createLoadIntent(host.app, "Audio569355_playlist.json");
        host.start(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_ID", other.id)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        assertTrue(service.isStopped());
        // Runs the manager service the play request started; the service's playlist and playback
        // change only after this.
        host.runStartedServices();
        assertTrue(other.isSameAs(service.getPlaylist()));
        assertEquals("Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() {
        // Index 2 is the BROKEN track "Waves", so playback stops and one ERROR broadcast names it.
        send(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Waves", host.received(B + "ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));
    }
}
