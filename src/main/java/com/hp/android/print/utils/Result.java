/*
 * Carries either a value or an error: each constructor sets one field and leaves the other null.
 * Success means only that error is null, so a null value still counts as success. The static
 * helpers read the fields, and only isSuccess accepts a null result.
 */
package com.hp.android.print.utils;

/**
 * The outcome of a background task: its value, or the error that stopped it.
 */
public class Result<T>
{
    public final T value;
    public final Throwable error;

    public Result(T value)
    {
        this.value = value;
        this.error = null;
    }

    public Result(Throwable error)
    {
        this.value = null;
        this.error = error;
    }

    public static boolean isSuccess(Result<?> result)
    {
        return result != null && result.error == null;
    }

    public static <T> T getValue(Result<T> result)
    {
        return result.value;
    }

    public static <T> T getData(Result<T> result)
    {
        return result.value;
    }

    public static Throwable getError(Result<?> result)
    {
        return result.error;
    }
}
