/*
 * Creates loopers by handing the name on to LooperFactory.createLooper.
 */
package com.hp.android.print.utils;

import android.os.Looper;

/**
 * The older name of {@link LooperFactory}.
 */
public final class LooperUtils
{
    private LooperUtils()
    {
    }

    public static Looper createLooper(String name)
    {
        return LooperFactory.createLooper(name);
    }
}
