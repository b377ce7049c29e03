/*
 * Robolectric tests that open the app's screens and drive them as a user would: list clicks,
 * player controls, menus, context menus, dialogs and permission flows. Every screen binds to the
 * single AudioService that Host holds, and the feed reaches the app through the proxy set by
 * PlaylistsTest.serveFeed. settle() repeats rounds of running queued service starts and idling the
 * main looper. Most steps are followed by settle() before the visible state is checked. Each track
 * plays for 2000 ms, which gives the "0:02" totals.
 */
package net.mivorio.dev715649.app1009484;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Only the Audio569355 manager's PLAYLIST_LOADED is recorded; the first test uses it to see a
     * list read from its saved file.
     */
    private final Host host = new Host(Audio569355_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    /**
     * The same instance every screen binds to, used to check play, pause and stop state directly.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // The host's media: every track plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The binder is registered before any screen binds, so binding hands out this Host's
        // instance, the same one the next line stores.
        host.bindable(AudioService.class);
        service = host.service(AudioService.class);
        PlaylistsTest.serveFeed(host);
    }

    @After
    public void tearDown() {
        host.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Three rounds are used because a service start can post work to the main looper, and that
     * work can request another start. A chain longer than three rounds would be left unrun.
     */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            host.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * setup takes the screen through to resumed and visible, then settle runs the loads it
     * requested.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        return controller;
    }

    /**
     * The list is measured and laid out at 480 by 4000 before each use. That height fits every row
     * of these short lists, so getChildAt(position) is the row at that adapter position.
     */
    private static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String row(Activity screen, int position) {
        TextView title = list(screen).getChildAt(position).findViewById(R.id.row_title);
        return title.getText().toString();
    }

    /**
     * The row's background must be a ColorDrawable, or the cast throws. It is marked when its
     * color equals current_track.
     */
    private static boolean marked(Activity screen, int position) {
        Drawable background = list(screen).getChildAt(position).getBackground();
        return ((ColorDrawable) background).getColor() == ContextCompat.getColor(screen, R.color.current_track);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private static MenuItem menuItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void eachScreenOpensWithItsTitleAndList() {
        // The fixed screen needs no feed. It lists four tracks, with "Wind" in row 1.
        Activity fixed = open(Audio569357.class).get();
        assertEquals("Audio 569357", ((Toolbar) fixed.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(4, list(fixed).getAdapter().getItemCount());
        assertEquals("Wind", row(fixed, 1));

        // This screen is built without settle, so the EXPAND request can be held back. The loop
        // runs every start before it and leaves EXPAND undelivered. If EXPAND is never requested,
        // getAction on null throws.
        ActivityController<Audio569355> first = Robolectric.buildActivity(Audio569355.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request;
        while (!(Audio569355_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(
                (request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getAction())) {
            host.start(request);
        }
        // While EXPAND is pending, the refresh item shows an action view, which goes away once the
        // expansion has run and settle delivers the result.
        assertNotNull(menuItem(first.get(), R.id.refresh).getActionView());
        host.start(request);
        settle();
        assertNull(menuItem(first.get(), R.id.refresh).getActionView());
        assertEquals(5, list(first.get()).getAdapter().getItemCount());
        assertEquals("Episode 2", row(first.get(), 4));
        assertTrue(host.app.getFileStreamPath("Audio569355_playlist.json").exists());
        first.pause().stop().destroy();

        // host.stop destroys the services and stops the server, so the second screen cannot fetch
        // the feed. It must build its five rows from the saved file, reported through
        // PLAYLIST_LOADED.
        host.stop();
        ActivityController<Audio569355> second = Robolectric.buildActivity(Audio569355.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        assertFalse(host.received(Audio569355_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED").isEmpty());
        assertEquals(5, list(second.get()).getAdapter().getItemCount());
    }

    @Test
    public void theControlsPlayPauseMoveSeekAndStop() {
        Activity screen = open(Audio569357.class).get();
        // Tapping row 1 starts "Wind". The controls switch to pause, and the row takes the
        // current-track color.
        list(screen).getChildAt(1).performClick();
        settle();
        assertEquals("Wind", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertTrue(marked(screen, 1));

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play));
        // While paused, the current time's visibility flips within 500 ms of main-looper time, so
        // its value before and after must differ.
        boolean before = shown(screen, R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != shown(screen, R.id.time_current));

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(screen, R.id.time_current));
        click(screen, R.id.next);
        assertEquals("Waves", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Wind", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user move to 1500 ms seeks the player. The label shows "0:01" because 1500 ms is one
        // whole second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:01", text(screen, R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 1500);

        // Stop resets the time to "0:00" and brings back the play button.
        screen.onOptionsItemSelected(menuItem(screen, R.id.stop));
        settle();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));

        // Another screen's playlist playing leaves these controls idle.
        list(screen).getChildAt(0).performClick();
        settle();
        // Audio569355's screen opens while the service plays Audio569357's "Rain". Its controls
        // and marks must not show that track.
        Activity other = open(Audio569355.class).get();
        assertTrue(service.isPlaying());
        assertFalse("Rain".equals(text(other, R.id.track_title)));
        assertTrue(shown(other, R.id.play));
        assertFalse(marked(other, 0));
    }
    /**
     * Returns the resource id the ImageView's drawable was created from.
     */
    private static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(Activity screen, int menuId, int subItemId) {
        // The menu is rebuilt and the main looper idled, so the check marks reflect the current
        // mode before they are read.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return menuItem(screen, menuId).getSubMenu().findItem(subItemId).isChecked();
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveARestart() {
        // Both screen types go through the same steps. Repeat cycles from off to one, then to all,
        // then back to off, as the toasts show. Shuffle and single repeat must then survive
        // closing and reopening the screen.
        for (Class<? extends Activity> type : Arrays.asList(Audio569355.class, Audio569357.class)) {
            ActivityController<? extends Activity> controller = open(type);
            Activity screen = controller.get();
            click(screen, R.id.indicator_repeat);
            assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
            click(screen, R.id.indicator_repeat);
            assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));
            assertTrue(checked(screen, R.id.repeat_mode, R.id.repeat_mode_all));
            click(screen, R.id.indicator_repeat);
            assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
            assertTrue(checked(screen, R.id.repeat_mode, R.id.repeat_mode_off));

            click(screen, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertTrue(checked(screen, R.id.shuffle_mode, R.id.shuffle_mode_on));
            screen.onOptionsItemSelected(menuItem(screen, R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single));
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
            controller.pause().stop().destroy();

            Activity again = open(type).get();
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(again, R.id.indicator_repeat));
            assertTrue(checked(again, R.id.repeat_mode, R.id.repeat_mode_single));
            assertTrue(checked(again, R.id.shuffle_mode, R.id.shuffle_mode_on));
            // Both modes are set back to off before the loop's next pass, whose first click
            // expects the repeat-one toast.
            again.onOptionsItemSelected(menuItem(again, R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off));
            assertTrue(checked(again, R.id.shuffle_mode, R.id.shuffle_mode_off));
            again.onOptionsItemSelected(menuItem(again, R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off));
        }
    }
    private static String shared(Activity screen) {
        // Pops the next started activity. It must be ACTION_SEND, and its text is returned.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and picks an entry of the context menu it opens. */
    private static void contextMenu(Activity screen, int position, String entry) {
        // Builds the menu that a long press on the row would create and selects the entry whose
        // title matches. The loop ends by failing if no entry matches.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (entry.equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(entry + " is not offered");
    }

    @Test
    public void shareRefreshAndTheMenusOtherEntries() {
        // Built without settle, so no playlist is loaded yet, and next and prev can only answer
        // with a toast.
        ActivityController<Audio569355> controller = Robolectric.buildActivity(Audio569355.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Activity screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        settle();

        // With no track playing, the menu's share names the feed's author.
        screen.onOptionsItemSelected(menuItem(screen, R.id.share));
        assertEquals("Listening to Mivorio", shared(screen));
        AudioItem bell = (AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(0);
        contextMenu(screen, 0, "Share");
        assertEquals("Listening to Bell", shared(screen));
        // Album and year appear in parentheses after the title. An artist, once set, goes between
        // them: "Bell (Bells, Ringer, 2001)".
        bell.album = "Bells";
        bell.year = "2001";
        contextMenu(screen, 0, "Share");
        assertEquals("Listening to Bell (Bells, 2001)", shared(screen));
        bell.artist = "Ringer";
        contextMenu(screen, 0, "Share");
        assertEquals("Listening to Bell (Bells, Ringer, 2001)", shared(screen));
        // A stream row shares its title followed by its stream address.
        contextMenu(screen, 2, "Share");
        assertEquals("Listening to Example Radio http://radio.example.com:8000/live", shared(screen));

        list(screen).getChildAt(2).performClick();
        settle();
        screen.onOptionsItemSelected(menuItem(screen, R.id.share));
        assertEquals("Listening to Example Radio http://radio.example.com:8000/live", shared(screen));

        // This test expects that request to answer with the "no current track" toast, even after
        // row 2 was played.
        screen.onOptionsItemSelected(menuItem(screen, R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // peekNextStartedService leaves the queued EXPAND in place, so settle still runs it and
        // the refresh spinner can clear.
        screen.onOptionsItemSelected(menuItem(screen, R.id.refresh));
        assertEquals(Audio569355_PlaylistManager.getActionPrefix() + "action.EXPAND",
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        assertNotNull(menuItem(screen, R.id.refresh).getActionView());
        settle();
        assertNull(menuItem(screen, R.id.refresh).getActionView());
        assertEquals(5, list(screen).getAdapter().getItemCount());
    }
    @Test
    public void thePlayingTrackStaysCurrentWhenTheListIsReplaced() throws Exception {
        ActivityController<Audio569355> controller = open(Audio569355.class);
        Activity screen = controller.get();
        // Tapping row 1 plays "Chime", which must stay current and marked after the screen reloads
        // its list.
        list(screen).getChildAt(1).performClick();
        settle();
        // Home and back: the screen takes a reloaded copy of its list.
        controller.pause().stop().restart().start().resume();
        settle();
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(marked(screen, 1));

        // Row 4 is "Episode 2". The new feed adds "Episode 3" before the first item, which moves
        // "Episode 2" to row 5. The mark must follow the track, not the old position.
        list(screen).getChildAt(4).performClick();
        settle();
        // The old context is removed first because HttpServer refuses to create a second context
        // for a path that already has one.
        host.server.removeContext("/mivorio/feed.xml");
        host.serve("/mivorio/feed.xml", 200, "application/rss+xml", PlaylistsTest.FEED.replaceFirst("<item>",
                "<item><title>Episode 3</title><enclosure url=\"http://podcasts.example.com/mivorio/3.mp3\"/></item><item>")
                .getBytes("UTF-8"));
        screen.onOptionsItemSelected(menuItem(screen, R.id.refresh));
        settle();
        assertEquals("Episode 2", row(screen, 5));
        assertEquals("Episode 2", service.getCurrentItem().title);
        assertTrue(marked(screen, 5));
        assertFalse(marked(screen, 4));
    }

    @Test
    public void aScreenOpenedMidRequestKeepsItsListAndOpensNoDeadDialog() throws Exception {
        // The status an earlier process left when it ended while expanding.
        host.app.getSharedPreferences("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // With no shared playlist, the screen must load its list itself despite the EXPANDING
        // status left in preferences.
        Audio569355_PlaylistManager.setSharedPlaylist(null);
        ActivityController<Audio569355> controller = open(Audio569355.class);
        assertEquals(5, list(controller.get()).getAdapter().getItemCount());

        // The feed answers once the screen has been recreated.
        host.gate = new CountDownLatch(1);
        // The refresh queues EXPAND, which is delivered straight to the manager. host.start would
        // idle the loopers and wait for a response that the gate holds back.
        controller.get().onOptionsItemSelected(menuItem(controller.get(), R.id.refresh));
        Intent expand = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        host.service(Audio569355_PlaylistManager.class).onStartCommand(expand, 0, 2);
        // The feed response is now half sent, so the recreation happens while the expansion is
        // still running.
        host.slowRequested.await();
        controller.recreate();
        host.gate.countDown();
        assertEquals(5, list(controller.get()).getAdapter().getItemCount());
        settle();
        // The list must keep its five rows both right after the recreation and after the delayed
        // expansion has settled.
        assertEquals(5, list(controller.get()).getAdapter().getItemCount());

        // A bundled track's progress dialog restored before the list is loaded again: Android
        // shows it again after a recreation, Robolectric does not, so the host does.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(controller.get(), 0, "Track info");
        controller.recreate();
        controller.get().showDialog(3);
        settle();
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Closes the info dialog with OK. Android prepares a managed dialog each time it is shown;
     * Robolectric only when it creates it, so the host removes the closed dialog.
     */
    private static void closeInfo(Activity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the closed dialog makes the next showing create it afresh, with the newly
        // selected track.
        screen.removeDialog(2);
    }

    private static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null when the view is not VISIBLE, so assertNull means the field is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsWhatTheFetchFound() throws Exception {
        // The stream row's status page is served at /stats and parsed into the dialog: status 1
        // shows "Online", 3 of 10 listeners, and 64 kbit/s.
        host.serve("/stats", 200, "text/xml", ("<SHOUTCASTSERVER><CURRENTLISTENERS>3</CURRENTLISTENERS>"
                + "<STREAMMAXUSER>10</STREAMMAXUSER><PEAKLISTENERS>5</PEAKLISTENERS><MAXLISTENERS>20</MAXLISTENERS>"
                + "<BITRATE>64</BITRATE><STREAMSTATUS>1</STREAMSTATUS><SONGTITLE>Live song</SONGTITLE></SHOUTCASTSERVER>")
                .getBytes("UTF-8"));
        // Inline again, so each fetch finishes within the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ActivityController<Audio569357> controller = open(Audio569357.class);
        Activity screen = controller.get();

        contextMenu(screen, 3, "Track info");
        settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(dialogText(R.id.title_text).contains("Live song"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 of 10"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 64 kbit/s"));
        assertNull(dialogText(R.id.artist_text));

        closeInfo(screen);

        // The host's media: the bundled file has a title tag, the remote file a genre and no other tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor rain = screen.getAssets().openFd("Audio569357/rain.wav");
        // The retriever sees the bundled file as "asset@" plus its start offset, so this title tag
        // is keyed to what the app opens for rain.wav.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(rain.getFileDescriptor(),
                rain.getStartOffset(), rain.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Rainfall");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://media.example.com/mivorio/waves.wav",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_GENRE, "Nature");
        contextMenu(screen, 0, "Track info");
        settle();
        // The title shown is the list's "Rain", not the tag's "Rainfall". The year field stays
        // hidden.
        assertEquals("Rain", dialogText(R.id.title_text));
        assertEquals("Falling rain", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertNull(dialogText(R.id.year_text));
        closeInfo(screen);
        contextMenu(screen, 2, "Track info");
        settle();
        // The remote file has only a genre tag, and the artist field stays hidden.
        assertEquals("Waves", dialogText(R.id.title_text));
        assertEquals("Waves on a beach", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));

        // After a recreation the info dialog must still be showing, with the same track.
        controller.recreate();
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Waves", dialogText(R.id.title_text));
        screen = controller.get();

        // A stream whose status page fails shows its title alone, and is not fetched again.
        closeInfo(screen);
        // With /stats gone, the status fetch fails and the dialog shows only the title.
        host.server.removeContext("/stats");
        contextMenu(screen, 3, "Track info");
        settle();
        assertEquals("Example Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        closeInfo(screen);
        // An executor that fails on any task proves the failed status page is not requested again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { throw new AssertionError("fetched again"); });
        contextMenu(screen, 3, "Track info");
        settle();
        assertEquals("Example Radio", dialogText(R.id.title_text));
        closeInfo(screen);

        // Cancelling the progress dialog stops the fetch.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(screen, 2, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        settle();
        assertFalse(progress.isShowing());
    }
    /**
     * Like contextMenu, but only reports whether an entry with that title is offered.
     */
    private static boolean offered(Activity screen, int position, String entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (entry.equals(menu.getItem(i).getTitle().toString())) {
                return true;
            }
        }
        return false;
    }

    private void setWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package: MODE_ALLOWED when
        // allowed, MODE_ERRORED otherwise.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void aTrackBecomesTheDefaultSoundOnceItsPermissionsAreGiven() {
        // The MediaStoreProvider from TrackInfoTest is registered under the "media" authority,
        // with storage mounted and both permissions given. With that setup, setting a sound is
        // expected to succeed.
        Robolectric.setupContentProvider(TrackInfoTest.MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setWriteSettings(true);
        Activity screen = open(Audio569355.class).get();

        contextMenu(screen, 0, "Set as ringtone");
        settle();
        assertNotNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        contextMenu(screen, 1, "Set as notification sound");
        settle();
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        // Without write-settings the rationale leads to the system screen, and back.
        setWriteSettings(false);
        // Without write-settings, choosing the alarm entry shows a rationale dialog. Its positive
        // button must open the system write-settings screen for this package, and nothing is set
        // yet.
        contextMenu(screen, 0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:net.mivorio.dev715649.app1009484", settings.getDataString());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        setWriteSettings(true);
        // Once the op is allowed, a RESULT_OK from that screen must go on to set the alarm sound.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        settle();
        assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));

        // A denied storage permission sets nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri alarm = defaultSound(RingtoneManager.TYPE_ALARM);
        contextMenu(screen, 1, "Set as alarm sound");
        // Delivers a denial for the storage request as the system would. The alarm default must
        // stay as it was.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals(alarm, defaultSound(RingtoneManager.TYPE_ALARM));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A stream cannot become a default sound, and without external storage no track can
        // either; each case only shows a toast.
        contextMenu(screen, 2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(screen, 0, "Set as alarm sound");
        assertEquals("Without external storage no alarm sound can be set", ShadowToast.getTextOfLatestToast());

        // With no phone type, the ringtone entry is no longer offered, while the alarm entry still
        // is.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(offered(screen, 0, "Set as ringtone"));
        assertTrue(offered(screen, 0, "Set as alarm sound"));
    }
}
