/*
 * Base observer that drops null values and passes the others to two hooks that do nothing by
 * default, so a subclass overrides only the one it uses.
 */
package com.hp.android.print.utils;

import android.arch.lifecycle.Observer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An observer of live data that leaves out the empty (null) values; the screens take the others in
 * onResult or onNonNullChanged.
 */
public abstract class LiveDataObserver<T> implements Observer<T>
{
    @Override
    public void onChanged(@Nullable T value)
    {
        if (value != null)
        {
            // onNonNullChanged runs before onResult for every value.
            onNonNullChanged(value);
            onResult(value);
        }
    }

    protected void onNonNullChanged(@NonNull T value)
    {
    }

    protected void onResult(@NonNull T value)
    {
    }
}
