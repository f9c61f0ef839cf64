/*
 * Repeats a caller's Runnable on the main looper. start posts loop once, and loop posts itself
 * again PERIOD_MS after each tick. Ticks continue until stop removes the pending post, and the
 * running flag keeps a second start from adding a parallel loop.
 */
package com.mivorio.dev137436.app270578;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start() until stop().
 */
public class BlinkController {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
