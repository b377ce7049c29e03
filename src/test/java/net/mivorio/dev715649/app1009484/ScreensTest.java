package net.mivorio.dev715649.app1009484;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Host host = new Host(Audio569355_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // The host's media: every track plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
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

    private void settle() {
        for (int i = 0; i < 3; i++) {
            host.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        return controller;
    }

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

    private static boolean marked(Activity screen, int position) {
        Drawable background = list(screen).getChildAt(position).getBackground();
        return ((ColorDrawable) background).getColor() == ContextCompat.getColor(screen, R.color.current_track);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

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
        Activity fixed = open(Audio569357.class).get();
        assertEquals("Audio 569357", ((Toolbar) fixed.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(4, list(fixed).getAdapter().getItemCount());
        assertEquals("Wind", row(fixed, 1));

        ActivityController<Audio569355> first = Robolectric.buildActivity(Audio569355.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request;
        while (!(Audio569355_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(
                (request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getAction())) {
            host.start(request);
        }
        assertNotNull(menuItem(first.get(), R.id.refresh).getActionView());
        host.start(request);
        settle();
        assertNull(menuItem(first.get(), R.id.refresh).getActionView());
        assertEquals(5, list(first.get()).getAdapter().getItemCount());
        assertEquals("Episode 2", row(first.get(), 4));
        assertTrue(host.app.getFileStreamPath("Audio569355_playlist.json").exists());
        first.pause().stop().destroy();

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
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:01", text(screen, R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 1500);

        screen.onOptionsItemSelected(menuItem(screen, R.id.stop));
        settle();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }
    private static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(Activity screen, int menuId, int subItemId) {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return menuItem(screen, menuId).getSubMenu().findItem(subItemId).isChecked();
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveARestart() {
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
            again.onOptionsItemSelected(menuItem(again, R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off));
            assertTrue(checked(again, R.id.shuffle_mode, R.id.shuffle_mode_off));
            again.onOptionsItemSelected(menuItem(again, R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off));
        }
    }
    private static String shared(Activity screen) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and picks an entry of the context menu it opens. */
    private static void contextMenu(Activity screen, int position, String entry) {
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
        ActivityController<Audio569355> controller = Robolectric.buildActivity(Audio569355.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Activity screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        settle();

        screen.onOptionsItemSelected(menuItem(screen, R.id.share));
        assertEquals("Listening to Mivorio", shared(screen));
        AudioItem bell = (AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(0);
        contextMenu(screen, 0, "Share");
        assertEquals("Listening to Bell", shared(screen));
        bell.album = "Bells";
        bell.year = "2001";
        contextMenu(screen, 0, "Share");
        assertEquals("Listening to Bell (Bells, 2001)", shared(screen));
        bell.artist = "Ringer";
        contextMenu(screen, 0, "Share");
        assertEquals("Listening to Bell (Bells, Ringer, 2001)", shared(screen));
        contextMenu(screen, 2, "Share");
        assertEquals("Listening to Example Radio http://radio.example.com:8000/live", shared(screen));

        list(screen).getChildAt(2).performClick();
        settle();
        screen.onOptionsItemSelected(menuItem(screen, R.id.share));
        assertEquals("Listening to Example Radio http://radio.example.com:8000/live", shared(screen));

        screen.onOptionsItemSelected(menuItem(screen, R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(menuItem(screen, R.id.refresh));
        assertEquals(Audio569355_PlaylistManager.getActionPrefix() + "action.EXPAND",
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        assertNotNull(menuItem(screen, R.id.refresh).getActionView());
        settle();
        assertNull(menuItem(screen, R.id.refresh).getActionView());
        assertEquals(5, list(screen).getAdapter().getItemCount());
    }
}
