package net.mivorio.dev715649.app1009484;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads themes and colours from the current theme's attributes.
 */
public class ThemeUtils {

    /** The theme an attribute names, or 0 when the theme sets none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of a theme's controls. */
    public static int getControlColor(Context context) {
        return getAttrColor(context, R.attr.colorControlNormal);
    }

    /** The colour of a theme's activated controls, or the given colour when it sets none. */
    public static int getSecondaryControlColor(Context context, int fallback) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.colorControlActivated, value, true) ? value.data : fallback;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
