/*
 * Posts, delays and cancels Runnables on a main-thread Handler through a lazily created, swappable
 * singleton that the static helpers look up on each call.
 */
package com.hp.blediscover.util;

import android.os.Handler;
import android.os.Looper;

public class MainExecutor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static class Holder {
        private static MainExecutor INSTANCE = new MainExecutor();
    }

    public static MainExecutor getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Replacing the instance redirects every later postMain, postDelayedMain and cancelMain call;
     * work already posted stays on the old handler.
     */
    public static void setInstance(MainExecutor newActor) {
        Holder.INSTANCE = newActor;
    }

    public static void postDelayedMain(long delay, Runnable r) {
        getInstance().postDelayed(delay, r);
    }

    public static void postMain(Runnable r) {
        getInstance().post(r);
    }

    public static void cancelMain(Runnable r) {
        getInstance().cancel(r);
    }

    public void postDelayed(long delay, Runnable r) {
        handler.postDelayed(r, delay);
    }

    public void post(Runnable r) {
        handler.post(r);
    }

    public void cancel(Runnable r) {
        // Removes every pending post of this same Runnable object, delayed or not.
        handler.removeCallbacks(r);
    }
}
