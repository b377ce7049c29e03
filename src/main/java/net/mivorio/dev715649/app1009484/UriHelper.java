package net.mivorio.dev715649.app1009484;

import android.net.Uri;

/**
 * Sorts the links a page opens: app links (mivorio:), the app's own bundled pages, dial numbers.
 */
public class UriHelper {

    public static final String APP_SCHEME = "mivorio";

    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** Bundled pages and blank pages load inside the WebView. */
    public static boolean isInternalUri(Uri uri) {
        return "file".equals(uri.getScheme()) || "about".equals(uri.getScheme());
    }

    /** The part of a link a person recognises: its host, else what follows the scheme. */
    public static String getDisplayName(Uri uri) {
        if (uri.getHost() != null && uri.getHost().length() > 0) {
            return uri.getHost();
        }
        String part = uri.getSchemeSpecificPart();
        return part != null ? part : uri.toString();
    }

    public static String formatForDisplay(String name) {
        return Uri.decode(name).replace('_', ' ');
    }

    /** A tel: URI holding the number alone, without the query or fragment a page may add. */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().split("\\?")[0], null);
    }
}
