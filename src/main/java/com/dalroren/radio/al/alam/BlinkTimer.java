/*
 * A Handler on the main looper reposts one tick runnable after each run, so the task repeats until
 * stop() removes it; start and stop share the running flag.
 */
package com.dalroren.radio.al.alam;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(). The station
 * screens use it to blink the playback time while a track is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking. A timer that is already running keeps its pace.
     */
    public void start() {
        if (running)
            return;

        running = true;
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        // Removes a waiting tick, so the next start begins a fresh half second.
        handler.removeCallbacks(tick);
    }
}
