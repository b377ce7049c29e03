package net.mivorio.dev715649.app1009484;

import android.content.Context;

/**
 * The app's own identity: the resource id of its name, and the name itself.
 */
public class AppInfo {

    public static int getId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
