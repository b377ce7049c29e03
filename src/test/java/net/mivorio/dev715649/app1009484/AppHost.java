/*
 * Acts as the device and the launcher for the app under Robolectric. It sets up the simulated
 * system, finds every launcher activity in the packaged manifest, and starts each one in turn.
 * After each start it runs any services the screen started and drains the main looper. It then
 * prints the screen's title and walks its view tree, printing WebView pages and playlist rows.
 * Activity classes that cannot be loaded are reported and skipped.
 */
package net.mivorio.dev715649.app1009484;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The host's part of starting the app: launches each MAIN/LAUNCHER activity of the packaged
 * manifest, as a launcher does, and prints what each screen shows. Run by the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        // The system's part: services start and bind when asked, and the podcast feed is served.
        Host host = new Host();
        host.bindable(AudioService.class);
        PlaylistsTest.serveFeed(host);
        // Limited to this app's package, so only its own launcher entries are found.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Robolectric answers this from the merged manifest of the app under test.
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            Class<? extends Activity> screen;
            try {
                // A manifest entry whose class is absent from the build throws
                // ClassNotFoundException and is reported, not failed.
                screen = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println(name + ": not built yet");
                continue;
            }
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, name);
            // setup drives the activity through create, start, resume and becoming visible, as a
            // real launch would.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Runs the services the screen started, and then idles the looper, so that work they
            // post reaches the views before anything is printed.
            host.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // The support action bar's title is preferred; the window title is used when the
            // activity has no support action bar.
            CharSequence title = activity instanceof AppCompatActivity
                    && ((AppCompatActivity) activity).getSupportActionBar() != null
                    ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
            System.out.println(name + ": " + title);
            show(activity.getWindow().getDecorView());
        }
        host.stop();
    }

    /**
     * Depth-first walk of the view tree. A RecyclerView's rows come from its adapter, because its
     * child views may not all be laid out, and its children are not walked further.
     */
    private static void show(View view) {
        if (view instanceof WebView) {
            System.out.println("  page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof RecyclerView) {
            // Every RecyclerView in these screens is assumed to hold a PlaylistAdapter; rows are
            // printed numbered from 1, with " - description" only when it is non-empty.
            PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) view).getAdapter();
            for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
                AudioItem item = (AudioItem) rows.getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.title
                        + (item.description.length() > 0 ? " - " + item.description : ""));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
