/*
 * Robolectric tests that drive FileDownloader and AudioCacheService through Host. Host creates
 * each service once, delivers start intents to it, records local broadcasts and serves response
 * bodies from a loopback HTTP server. Each test serves bodies and starts services with intents
 * built by download() or cacheAction(). It then checks the broadcasts recorded under each action
 * and the files left on disk. setUp reports storage as mounted and makes AsyncTask work run
 * inline, and tearDown destroys every service Host created and stops its server.
 */
package net.mivorio.dev715649.app1009484;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Every action, broadcast and extra key used below is this prefix followed by a suffix.
     */
    private static final String P = "net.mivorio.dev715649.app1009484.";
    private static final String FD = P + "FileDownloader.broadcast.";
    private static final String AC = P + "AudioCache.broadcast.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Host records only broadcasts whose action is one of these eleven: five from the downloader
     * and six from the cache. received() for any other action stays empty.
     */
    private final Host host = new Host(FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "ERROR",
            FD + "CANCELLED", AC + "DOWNLOADED", AC + "ALREADY_IN_CACHE", AC + "DELETED", AC + "SAVED",
            AC + "LOADED", AC + "STATUS_CHANGE");
    /**
     * A body of 3 * 1024 * 1024 = 3,145,728 bytes. setUp fills it with 7, so a downloaded file of
     * zeros with the same length still fails assertArrayEquals.
     */
    private final byte[] audio = new byte[3 * 1024 * 1024];

    @Before
    public void setUp() {
        Arrays.fill(audio, (byte) 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // InlineExecutorService runs each AsyncTask's background work on the thread that submits
        // it, so that work is finished when the starting call returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        // Destroying every created service here means the next test begins with no service
        // instance left over from this one.
        host.stop();
    }

    /**
     * The "caller" extra is not one of the downloader's keys; the first test expects it back
     * unchanged on the DOWNLOADED broadcast. A null toPath leaves the target extra out, which the
     * test expects to be refused.
     */
    private Intent download(String url, String toPath) {
        Intent intent = new Intent(host.app, FileDownloader.class).putExtra(FROM_URI, url)
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*").putExtra("caller", "kept");
        if (toPath != null) {
            intent.putExtra(TO_PATH, toPath);
        }
        // The HTML test below serves "text/html; charset=utf-8", so this entry must still match
        // when the Content-Type carries a parameter.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    /**
     * ERROR broadcasts pile up across the host.start calls in one test, so the newest is taken.
     * With none recorded, get(-1) throws IndexOutOfBoundsException.
     */
    private String errorMessage() {
        List<Intent> errors = host.received(FD + "ERROR");
        return errors.get(errors.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE");
    }

    @Test
    public void fileDownloaderFetchesReportsAndRefuses() throws Exception {
        // serve returns the full loopback URL. The port is picked by the system when the first
        // path is served and reused for later paths.
        String url = host.serve("/a.mp3", 200, "audio/mpeg", audio);
        File to = new File(host.app.getFilesDir(), "a.mp3");
        // host.start delivers the intent and then idles the service queue and the main looper, so
        // the file is complete and the broadcasts are recorded before the next line runs.
        host.start(download(url, to.getPath()));
        assertArrayEquals(audio, Files.readAllBytes(to.toPath()));
        assertEquals(1, host.received(FD + "DOWNLOADING").size());
        Intent progress = host.received(FD + "PROGRESS").get(0);
        // Host sends body.length as the response length, so the total here is 3,145,728.
        assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent downloaded = host.received(FD + "DOWNLOADED").get(0);
        assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(TO_PATH));
        assertEquals("kept", downloaded.getStringExtra("caller"));

        // The same downloader instance now receives an HTML page of ten zero bytes, which must be
        // refused and must leave no file at "p".
        host.start(download(host.serve("/page", 200, "text/html; charset=utf-8", new byte[10]), new File(host.app.getFilesDir(), "p").getPath()));
        assertTrue(errorMessage().contains("text/html"));
        assertFalse(new File(host.app.getFilesDir(), "p").exists());

        // A 404 answer must give an error whose message includes the status code.
        host.start(download(host.serve("/gone", 404, "text/plain", new byte[1]), new File(host.app.getFilesDir(), "g").getPath()));
        assertTrue(errorMessage().contains("404"));

        // This request has no target path, so the error must be exactly the app's
        // invalid-parameters string.
        host.start(download(url, null));
        assertEquals(host.app.getString(R.string.error_invalid_parameters), errorMessage());
    }

    @Test
    public void aCancelForTheRunningDownloadGivesCancelled() throws Exception {
        // While the gate is set, Host's handler writes half the body, counts down slowRequested,
        // and waits on the gate before writing the rest.
        host.gate = new CountDownLatch(1);
        String url = host.serve("/slow/b.mp3", 200, "audio/mpeg", audio);
        File to = new File(host.app.getFilesDir(), "b.mp3");
        // The downloader is built and driven directly instead of through host.start. host.start
        // would idle the loopers before returning, while the response waits on a gate that only
        // opens after the cancel is sent.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(download(url, to.getPath()), 0, 2);
        // Returns once the server has sent half the body, so the download is under way when the
        // cancel arrives.
        host.slowRequested.await();
        // The cancel names the URL being fetched through the same FROM_URI extra that the download
        // used.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(FROM_URI, url), 0, 3);
        // Releasing the rest of the body lets the handler finish, so only the cancel can keep
        // DOWNLOADED from being sent.
        host.gate.countDown();
        host.idle(downloader);
        assertEquals(url, host.received(FD + "CANCELLED").get(0).getStringExtra(FROM_URI));
        assertTrue(host.received(FD + "DOWNLOADED").isEmpty());
        // A cancelled download must leave no file at its target.
        assertFalse(to.exists());
        // A cancel of whatever runs comes without extras; no cancel is handled as a download.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 4);
        // The extra-less cancel must produce no ERROR broadcast.
        host.idle(downloader);
        assertTrue(host.received(FD + "ERROR").isEmpty());
    }

    /**
     * The binder returned by onBind is cast to ServiceBinder and its reference read, which gives
     * the test direct access to methods such as selectFile.
     */
    private AudioCacheService bind(AudioCacheService service) {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        return binder.reference.get();
    }

    /**
     * Every cache request names the same CACHE_FILE. The URL is null for requests such as
     * SAVE_CACHE and LOAD_CACHE that concern no single item.
     */
    private Intent cacheAction(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(FROM_URI, url).putExtra(P + "extra.FILENAME", CACHE_FILE);
    }

    /**
     * Collects, in arrival order, the STATUS extra of each STATUS_CHANGE broadcast whose FILE
     * extra equals url. url must not be null.
     */
    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.received(AC + "STATUS_CHANGE")) {
            if (url.equals(intent.getStringExtra(P + "extra.FILE"))) {
                states.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return states;
    }

    @Test
    public void audioCacheDownloadsDeletesSavesAndLoads() throws Exception {
        String one = host.serve("/one.mp3", 200, "audio/mpeg", audio);
        String two = host.serve("/two.mp3", 200, "audio/mpeg", new byte[100]);
        // Each DOWNLOAD only queues a downloader start. runStartedServices then runs those starts,
        // and any starts they request, until none is left.
        AudioCacheService cache = host.start(cacheAction("DOWNLOAD", one));
        host.start(cacheAction("DOWNLOAD", two));
        host.runStartedServices();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(one));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(two));
        assertEquals(2, host.received(AC + "DOWNLOADED").size());
        assertTrue(new File(cache.getItemPath(one)).exists());
        assertTrue(cache.isCached(two));

        // A URL that is already cached gets ALREADY_IN_CACHE. No downloader start is queued, and
        // the service leaves the foreground.
        host.start(cacheAction("DOWNLOAD", two));
        assertEquals(two, host.received(AC + "ALREADY_IN_CACHE").get(0).getStringExtra(FROM_URI));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The path is read before the delete, so the test can check that the file at that path is
        // gone and that DELETED names it.
        String twoPath = cache.getItemPath(two);
        host.start(cacheAction("DELETE", two));
        assertFalse(new File(twoPath).exists());
        assertEquals(twoPath, host.received(AC + "DELETED").get(0).getStringExtra(TO_PATH));
        assertFalse(cache.isCached(two));

        bind(cache).selectFile(CACHE_FILE);
        host.runStartedServices();
        host.start(cacheAction("SAVE_CACHE", null));
        host.runStartedServices();
        assertEquals(CACHE_FILE, host.received(AC + "SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        // onePath and the saved file are kept for comparison. destroy drops the instance, so the
        // next start creates a new AudioCacheService.
        String onePath = cache.getItemPath(one);
        host.destroy(cache);

        // Null is registered under CACHE_FILE before LOAD_CACHE. The checks that follow expect one
        // as DOWNLOADED at its old path and two absent, which is the state that was saved.
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService second = host.start(cacheAction("LOAD_CACHE", null));
        host.runStartedServices();
        bind(second).selectFile(CACHE_FILE);
        assertTrue(second.isCached(one));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(one).state);
        assertEquals(onePath, second.getItemPath(one));
        assertFalse(second.isCached(two));

        // A delete that finishes after the service is gone is still reported.
        second.onStartCommand(cacheAction("DELETE", one), 0, 9);
        // destroy runs without first idling the service's queue. It idles the main looper, after
        // which a second DELETED for onePath must be recorded.
        host.destroy(second);
        assertEquals(onePath, host.received(AC + "DELETED").get(1).getStringExtra(TO_PATH));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFileOnce() throws Exception {
        // A second cache file is written with x marked as cached. mergeAndDelete must take that
        // item in and then remove both the file and its registration.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        other.addItem("http://example.com/x.mp3", other.createPath("http://example.com/x.mp3"));
        other.setCached("http://example.com/x.mp3", true);
        other.write(host.app, "Audio569355_cache.dat");

        AudioCacheService cache = bind(host.start(cacheAction("START", null)));
        // w is set before any file is selected and y after. checkItem must still find both once
        // the merge is done.
        cache.setItemState("http://example.com/w.mp3", CacheItem.CacheState.READY);
        AudioCacheService.registerCache(CACHE_FILE, null);
        cache.selectFile(CACHE_FILE);
        host.runStartedServices();
        cache.setItemState("http://example.com/y.mp3", CacheItem.CacheState.READY);
        cache.mergeAndDelete("Audio569355_cache.dat");
        host.runStartedServices();
        assertTrue(cache.isCached("http://example.com/x.mp3"));
        assertTrue(cache.checkItem("http://example.com/y.mp3"));
        assertTrue(cache.checkItem("http://example.com/w.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio569355_cache.dat").exists());
        assertNull(AudioCacheService.getRegisteredCache("Audio569355_cache.dat"));

        // The same file is written again and merged a second time, and this time no service start
        // may be requested.
        other.write(host.app, "Audio569355_cache.dat");
        cache.mergeAndDelete("Audio569355_cache.dat");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aQueuedDownloadIsCancelledAtTheDownloaderAndAGoneFileIsFetchedAgain() throws Exception {
        String url = host.serve("/c.mp3", 200, "audio/mpeg", new byte[10]);
        AudioCacheService cache = host.start(cacheAction("DOWNLOAD", url));
        // DOWNLOAD only queues a downloader start, and this pops it undelivered, so the download
        // is still queued when the cancel follows.
        Intent queued = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(url, queued.getStringExtra(FROM_URI));
        // Cancelling a queued item must send CANCEL for its URL to the downloader component, not
        // to the cache.
        cache.cancelDownload(url);
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        assertEquals(url, cancel.getStringExtra(FROM_URI));

        // The cancel intent was only inspected, never delivered. The queued start then runs to
        // completion and the item ends up cached.
        host.start(queued);
        assertTrue(cache.isCached(url));
        // The file is deleted behind the cache's back. The next DOWNLOAD must not answer
        // ALREADY_IN_CACHE and must queue a new fetch of the same URL.
        new File(cache.getItemPath(url)).delete();
        host.start(cacheAction("DOWNLOAD", url));
        assertTrue(host.received(AC + "ALREADY_IN_CACHE").isEmpty());
        assertEquals(url, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra(FROM_URI));
    }
}
