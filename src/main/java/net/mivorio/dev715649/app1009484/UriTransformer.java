package net.mivorio.dev715649.app1009484;

import android.net.Uri;

/**
 * Gives the URI that an intent for a tapped link carries.
 */
public class UriTransformer {

    /** The code names the kind of link; the intent takes the link itself. */
    public static Uri transform(Uri uri, int code) {
        return uri;
    }

    public static Uri toBrowserUri(Uri uri) {
        return uri;
    }
}
