package com.hp.blediscover.util;

/**
 * Limits a task to one run per interval on the main thread, folding extra triggers into one
 * delayed run.
 */
public class Throttle {
    private volatile long interval;
    private final Runnable task;

    /**
     * -1 lets the first trigger run at once.
     */
    private long nextAllowed = -1;

    private final Runnable delayedRun = new Runnable() {
        @Override
        public void run() {
            runIfDue();
        }
    };

    public Throttle(long interval, Runnable task) {
        this.interval = interval;
        this.task = task;
    }

    private void runIfDue() {
        long now = Clock.now();
        // Runs only on the main thread, so nextAllowed needs no locking.
        if (now >= nextAllowed) {
            MainExecutor.cancelMain(delayedRun);
            task.run();
            nextAllowed = now + interval;
        } else {
            // Cancelling before reposting leaves at most one delayed run pending.
            MainExecutor.cancelMain(delayedRun);
            MainExecutor.postDelayedMain(nextAllowed - now, delayedRun);
        }
    }

    /**
     * Request a run of the task on the main thread. It runs right away if the interval since the
     * last run has passed, otherwise it is (re)scheduled for when the interval ends.
     */
    public void trigger() {
        MainExecutor.postMain(new Runnable() {
            @Override
            public void run() {
                runIfDue();
            }
        });
    }

    /**
     * Change the reject interval.
     */
    public void setInterval(long interval) {
        // Negative values are clamped to 0, which means no throttling.
        this.interval = Math.max(0, interval);
    }
}
