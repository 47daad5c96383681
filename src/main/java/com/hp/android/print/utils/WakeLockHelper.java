/*
 * Wraps one partial wake lock, which keeps the processor running while the screen may turn off.
 * With reference counting each acquire needs its own release; without it, one release ends the
 * lock however many acquires came before. release and forceRelease check that the lock is held
 * first, so calling them with nothing held does nothing.
 */
package com.hp.android.print.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the processor awake while a job runs: a partial wake lock, counted or not.
 */
public class WakeLockHelper
{
    private final PowerManager.WakeLock wakeLock;

    public WakeLockHelper(Context context, String tag, boolean referenceCounted)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.setReferenceCounted(referenceCounted);
    }

    public void acquire()
    {
        wakeLock.acquire();
    }

    public void acquire(long timeoutMs)
    {
        // The lock ends by itself after timeoutMs milliseconds if it has not been released before
        // then.
        wakeLock.acquire(timeoutMs);
    }

    public void release()
    {
        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }

    /** Releases however many times it was acquired. */
    public void forceRelease()
    {
        // Example: a counted lock acquired twice is released twice here; a lock without counting
        // is released once, since it is no longer held after that.
        while (wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }
}
