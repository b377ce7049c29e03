package net.mivorio.dev715649.app1009484;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second from start() until stop().
 */
public class BlinkHelper {

    private static final int INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHelper(final Runnable step) {
        tick = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        tick.run();
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
