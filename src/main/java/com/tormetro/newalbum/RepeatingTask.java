/*
 * Posts its own runnable again after each run, so the task repeats until running is cleared and
 * the pending post is removed.
 */
package com.tormetro.newalbum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval while running is set. The owner starts it by
 * posting runnable on handler with the interval, and stops it by removing runnable and clearing
 * running.
 */
public class RepeatingTask {

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between two runs of the task.
     */
    public final long interval = 500;
    /**
     * Checked only after each run. If a run has already been posted, it still fires unless
     * runnable is also removed from handler.
     */
    public boolean running;
    /**
     * Runs the task, then posts itself again for as long as running stays set.
     */
    public final Runnable runnable;

    public RepeatingTask(final Runnable task) {

        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    // The next run is scheduled from the end of this one, so the real period is
                    // interval plus the time the task takes.
                    handler.postDelayed(this, interval);
                }
            }
        };

    }

}
