/*
 * Robolectric tests drive the Website763012 activity through its WebView's client callbacks, its
 * menu and its Back key, then check the URLs loaded, the intents started, the toasts and the
 * dialogs that result. Each test must call open() first, because open() fills every field that
 * later helpers and assertions read. tap() builds on those fields and returns the intent a link
 * started.
 */
package net.mivorio.dev715649.app1009484;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * Several tests compare the WebView's last loaded URL with this bundled index page.
     */
    private static final String HOME = "file:///android_asset/Website763012/index.html";

    private ActivityController<Website763012> controller;
    private Website763012 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    /**
     * Idling the main looper lets work posted during setup, such as the first page load, run
     * before the WebView and its client are read.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Website763012.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    private void openFromLauncher() {
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * The assertion requires the client to claim the URL. The return value is the next started
     * intent, or null when the link started nothing, as the "Nowhere" case shows.
     */
    private Intent tap(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithItsTitleAndPageThenRefreshesAndGoesBack() {
        openFromLauncher();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Website", toolbar.getTitle().toString());
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());

        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // A started load must put an action view on the refresh item, and a finished load must
        // take it off again.
        client.onPageStarted(webView, HOME, null);
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, HOME);
        assertNull(refresh.getActionView());

        // Loading another page first shows that refresh returns to HOME rather than reloading the
        // current page.
        webView.loadUrl("file:///android_asset/Website763012/about.html");
        activity.onOptionsItemSelected(refresh);
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());

        // When the WebView has history, Back is consumed and calls goBack exactly once.
        shadowWebView.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());

        // After the render process is reported gone, a null detail is passed and Back must still
        // be consumed.
        client.onRenderProcessGone(webView, null);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void navigationPageOpensThatBundledPage() {
        // The extra's value is appended to the bundled asset folder, so "/about.html" becomes the
        // about page under Website763012.
        open(new Intent().putExtra("net.mivorio.dev715649.app1009484.NAVIGATION_PAGE", "/about.html"));
        assertEquals("file:///android_asset/Website763012/about.html", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void tappedLinksStartTheIntentForTheirKind() {
        openFromLauncher();
        Intent dial = tap("tel:5551234");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertEquals(Intent.ACTION_SENDTO, tap("sms:5551234").getAction());
        assertEquals(Intent.ACTION_SENDTO, tap("smsto:5551234").getAction());
        // Each of these schemes becomes an ACTION_VIEW intent whose data is the link exactly as
        // tapped.
        for (String link : new String[] {"mailto:a@example.com", "geo:1,2", "market://details?id=x", "vnd.youtube:abc"}) {
            Intent view = tap(link);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }

        // A mivorio link naming this activity starts it. An unknown name starts nothing and shows
        // "Failed to open" followed by that name.
        Intent screen = tap("mivorio://Website763012");
        assertEquals(Website763012.class.getName(), screen.getComponent().getClassName());
        assertNull(tap("mivorio://Nowhere"));
        assertEquals("Failed to open Nowhere", ShadowToast.getTextOfLatestToast());

        // Plain http links return false, so the WebView loads them itself and no intent is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/page"));

        // The download becomes an ACTION_VIEW intent that carries the MIME type passed to the
        // listener.
        shadowWebView.getDownloadListener().onDownloadStart("http://example.com/a.mp3", "", "", "audio/mpeg", 10);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("audio/mpeg", download.getType());
    }

    @Test
    public void aLinkNoAppTakesShowsItsOwnToast() {
        openFromLauncher();
        // With activity checking on, a start that no activity resolves fails, so each link shows
        // its own error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("geo:1,2");
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        tap("tel:5551234");
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedMainPageShowsTheOfflineDialogWhoseRetryReloads() {
        openFromLauncher();
        client.onPageStarted(webView, HOME, null);
        // An error on a sub-resource such as a stylesheet must not raise the offline dialog; only
        // a failure of the page itself does.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://example.com/style.css");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
        // The failed page is replaced with about:blank, and the dialog's positive button reloads
        // HOME once the looper is idled.
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void aLocationPromptIsDeniedWhileLocationIsOff() {
        openFromLauncher();
        // The flag starts at true, so the assertion passes only if the callback was invoked and
        // denied the origin.
        final boolean[] answer = {true};
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com",
                new GeolocationPermissions.Callback() {
                    @Override public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                    }
                });
        assertFalse(answer[0]);
    }
}
