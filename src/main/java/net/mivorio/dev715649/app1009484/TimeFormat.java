package net.mivorio.dev715649.app1009484;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, m:ss.
 */
public class TimeFormat {

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
