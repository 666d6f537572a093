package com.talveno.fntmace;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running is set. The owner posts runnable
 * to start and removes it to stop.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
