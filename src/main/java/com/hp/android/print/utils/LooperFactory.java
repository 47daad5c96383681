/*
 * Creates a looper running on a new, started HandlerThread with the given name.
 */
package com.hp.android.print.utils;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Gives each handler of the services a looper on a thread of its own, named after the handler.
 */
public final class LooperFactory
{
    private LooperFactory()
    {
    }

    public static Looper createLooper(String name)
    {
        HandlerThread thread = new HandlerThread(name);
        // The thread is started first: getLooper returns null for a thread that was never started,
        // and waits until a started thread's looper is ready. The thread runs until its looper is
        // quit.
        thread.start();
        return thread.getLooper();
    }
}
