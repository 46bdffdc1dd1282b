/*
 * Repeats an action on the main thread at a fixed pace: tick runs the action and then posts itself
 * again, so the loop exists only in the Handler's queue and removeCallbacks ends it.
 */
package com.brilaRia.aghani.hazina.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // The next tick is posted after the action returns, so a slow action delays later
            // ticks instead of stacking them up.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    /** Starts at once; a running blinker starts over. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
