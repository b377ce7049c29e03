/*
 * Tests, under Robolectric, the tasks that fetch track information and the service that installs a
 * bundled sound as a default sound. AsyncTask work runs inline on the calling thread, and idling
 * the main looper then delivers the results to a shared callback object. That object records each
 * callback in order in calls and keeps the last result in fetched. Stream tests serve a status
 * page from a local Host and point the JVM's HTTP proxy at it. Tag tests register fake metadata
 * for a data source, and the ringtone test starts the service with intents and then reads back the
 * broadcasts that the host captured.
 */
package net.mivorio.dev715649.app1009484;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The host name never has to resolve: once serveStatus sets the proxy properties, HTTP
     * requests for this address go to the local server.
     */
    private static final String STREAM = "http://radio.example.com:8000/live";
    /**
     * Shared prefix for the service's action and extra names, which the tests build by adding a
     * suffix such as "ERROR".
     */
    private static final String RT = "net.mivorio.dev715649.app1009484.SetRingtoneService.";

    /**
     * The host is built with the two action names that the tests later read back through
     * host.received.
     */
    private final Host host = new Host(RT + "RINGTONE_SET", RT + "ERROR");
    private final List<String> calls = new ArrayList<>();
    private FetchResult fetched;

    @Before
    public void setUp() {
        // Runs doInBackground synchronously inside execute, so one idle of the main looper
        // afterwards is enough to deliver the pre- and post-execute callbacks.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        // The proxy properties are JVM-wide, so they are cleared here; otherwise a later test
        // would send its HTTP requests to this test's stopped port.
        host.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private final TrackInfoTask.Callbacks callbacks = new TrackInfoTask.Callbacks() {
        @Override public void onPreGetInfo() { calls.add("pre"); }
        // Keeps the result so a test can inspect its fields after the looper has been idled.
        @Override public void onPostGetInfo(FetchResult result) { calls.add("post"); fetched = result; }
        @Override public void onBadUrl() { calls.add("badUrl"); }
        // Adds the message to the entry so a test can check it, for example for an "HTTP 404"
        // prefix.
        @Override public void onIoError(String message) { calls.add("io:" + message); }
        @Override public void onOutOfMemory() { calls.add("oom"); }
        @Override public void onCancelled() { calls.add("cancelled"); }
    };

    /** Serves a status page for the stream address, through the JVM's proxy settings. */
    private void serveStatus(String xml) throws Exception {
        String local = host.serve("/stats", 200, "text/xml", xml.getBytes("UTF-8"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", local.replaceAll(".*:(\\d+)/.*", "$1"));
    }

    private void fetchStream(String url) {
        new UrlTrackInfoTask(callbacks).execute(url);
        // Delivers the queued main-thread callbacks; without this, calls would hold nothing beyond
        // what execute itself posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStreamsStatusPageGivesItsTitleListenersAndBitrate() throws Exception {
        serveStatus("<SHOUTCASTSERVER><CURRENTLISTENERS>12</CURRENTLISTENERS><STREAMMAXUSER>50</STREAMMAXUSER>"
                + "<PEAKLISTENERS>30</PEAKLISTENERS><MAXLISTENERS>100</MAXLISTENERS><BITRATE>128</BITRATE>"
                + "<STREAMSTATUS>1</STREAMSTATUS><SONGTITLE>Artist - Song</SONGTITLE></SHOUTCASTSERVER>");
        fetchStream(STREAM);
        // Exactly one pre and one post, with no error callback in between.
        assertEquals("[pre, post]", calls.toString());
        assertEquals("Artist - Song", fetched.getTitle());
        assertEquals(1, fetched.status);
        assertEquals(12, fetched.currentListeners);
        assertEquals(50, fetched.streamMaxListeners);
        assertEquals(30, fetched.peakListeners);
        assertEquals(100, fetched.maxListeners);
        assertEquals(128, fetched.bitrate);
    }

    @Test
    public void anOfflineStreamWithMissingFieldsCountsThemAsNothing() throws Exception {
        // CURRENTLISTENERS is not numeric, and BITRATE and SONGTITLE are absent, so this checks
        // how the parser falls back for each.
        serveStatus("<SHOUTCASTSERVER><STREAMSTATUS>0</STREAMSTATUS><CURRENTLISTENERS>x</CURRENTLISTENERS></SHOUTCASTSERVER>");
        fetchStream(STREAM);
        assertEquals(0, fetched.status);
        assertEquals(0, fetched.currentListeners);
        assertEquals(0, fetched.bitrate);
        // A missing title comes back as an empty string, not null.
        assertEquals("", fetched.getTitle());
    }

    @Test
    public void aRefusedOrMalformedAddressReportsItsError() throws Exception {
        String refused = host.serve("/live", 200, "audio/mpeg", new byte[1]);
        fetchStream(refused);
        // Only /live is served, and the assertion expects the task's request to come back as HTTP
        // 404 through onIoError. Index 0 is "pre", and the list is included in the failure
        // message.
        assertTrue(calls.toString(), calls.get(1).startsWith("io:HTTP 404"));
        calls.clear();
        fetchStream("not an address");
        // An address that cannot be parsed reports badUrl and never reaches post.
        assertEquals("[pre, badUrl]", calls.toString());

        // A one-element array lets the anonymous listener store its result while the variable
        // stays effectively final.
        final FetchResult[] result = new FetchResult[1];
        new UrlTrackInfoTask(new TrackInfoTask.Listener() {
            @Override public void onTrackInfo(FetchResult fetchResult) { result[0] = fetchResult; }
        }).execute("not an address");
        shadowOf(Looper.getMainLooper()).idle();
        // With only a Listener, a bad address still delivers a result: the shared empty instance,
        // not null.
        assertSame(FetchResult.empty(), result[0]);
    }

    private static void register(DataSource source) {
        // Registers four tags for this data source; the shadow retriever returns them when it is
        // pointed at an equal source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private void assertTags(TrackInfoTask<?> task) {
        // The result passed to onPostGetInfo is the empty instance even when tags were read,
        // because the tags land on the task's own trackInfo.
        assertSame(FetchResult.empty(), fetched);
        assertEquals("An artist", task.trackInfo.artist);
        assertEquals("An album", task.trackInfo.album);
        assertEquals("1999", task.trackInfo.year);
    }

    @Test
    public void assetAndFileTasksReadTheTags() throws Exception {
        // The host knows a bundled file by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("Audio569355/bell.wav");
        // Because of the transform, a source for a descriptor is keyed only by its start offset.
        // The task's own openFd of the same asset therefore maps to this registered key, even
        // though it gets a different descriptor.
        register(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
        assetTask.execute(host.app.getAssets().openFd("Audio569355/bell.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTags(assetTask);

        File file = new File(host.app.getFilesDir(), "song.mp3");
        Files.write(file.toPath(), new byte[10]);
        // Keyed by the absolute path, which is the same string the task is given.
        register(DataSource.toDataSource(file.getAbsolutePath()));
        MediaTrackInfoTask mediaTask = new MediaTrackInfoTask(callbacks);
        mediaTask.execute(file.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        assertTags(mediaTask);
    }

    private void setAs(AudioItem item, int type) {
        // The folder "Audio569355" is the asset folder that the item's file name is resolved in.
        host.start(new Intent(host.app, SetRingtoneService.class).putExtra(RT + "AUDIO_ITEM", item)
                .putExtra(RT + "AUDIO_FOLDER", "Audio569355").putExtra(RT + "RINGTONE_TYPE", type));
    }

    /** The host's media store: it takes the rows the app inserts and knows their audio type. */
    public static class MediaStoreProvider extends ContentProvider {
        private int rows;
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, String.valueOf(++rows)); }
        /**
         * Every URI reports the same WAV type.
         */
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aBundledTrackBecomesEachKindOfDefaultSound() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AudioItem bell = new AudioItem("bell.wav", "Bell", "", PlayerType.ASSET);
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            setAs(bell, types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "bell.wav");
            // The copy placed in the public folder for this sound type must have the expected full
            // byte length.
            assertEquals(4044, copy.length());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            assertNotNull(uri);
            assertTrue(uri.toString(), uri.toString().startsWith("content://media/"));
            // Each type sends one more RINGTONE_SET broadcast, so after the third type (i = 2)
            // there are 3.
            assertEquals(i + 1, host.received(RT + "RINGTONE_SET").size());
        }
        // An asset that does not exist in the folder makes the service broadcast ERROR instead,
        // carrying a message extra.
        setAs(new AudioItem("gone.wav", "Gone", "", PlayerType.ASSET), RingtoneManager.TYPE_ALARM);
        assertFalse(host.received(RT + "ERROR").isEmpty());
        assertNotNull(host.received(RT + "ERROR").get(0).getStringExtra(RT + "ERROR_MESSAGE"));
    }
}
