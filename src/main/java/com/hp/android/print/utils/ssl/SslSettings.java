/*
 * Holds one process-wide flag set from a Boolean, where null reads as false, and gives it to
 * whichever code asks.
 */
package com.hp.android.print.utils.ssl;

/**
 * The developer setting "ignore certificates" of the cloud service settings screen, applied at
 * start from the stored settings.
 */
public final class SslSettings
{
    private static boolean sIgnoreSsl;

    private SslSettings()
    {
    }

    public static void setIgnoreSsl(Boolean ignoreSsl)
    {
        sIgnoreSsl = ignoreSsl != null && ignoreSsl;
    }

    public static boolean isIgnoreSsl()
    {
        return sIgnoreSsl;
    }
}
