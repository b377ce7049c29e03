package net.mivorio.dev715649.app1009484;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens links outside the WebView: in another app, or in a screen of this app.
 */
public class LinkOpener {

    /** Opens a URL in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the screen of this app that a mivorio: URI names by its class, as in
     * mivorio://Audio569355; false when the app has no such screen.
     */
    public static boolean openAppUri(Context context, Uri uri) {
        String name = UriHelper.getDisplayName(uri).split("[/?#]")[0];
        if (name.length() == 0) {
            return false;
        }
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + name);
        try {
            context.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        context.startActivity(new Intent().setComponent(component));
        return true;
    }

    /** An intent to the app that sends to the URI's scheme (sms:, smsto:). */
    public static Intent createSchemeIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
