/*
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad and keeps the ad space
 * empty.
 */
package net.mivorio.dev715649.app1009484;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
