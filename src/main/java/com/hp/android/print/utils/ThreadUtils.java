package com.hp.android.print.utils;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Enables clients to have an easy access to threads
 */
public class ThreadUtils {

    /**
     * Starts a new background-priority thread on each call, and nothing here ever quits it.
     * getLooper blocks until the thread has prepared its looper.
     */
    public static Looper getLooper(String name) {
        HandlerThread worker = new HandlerThread(name, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        worker.start();
        return worker.getLooper();
    }
}
