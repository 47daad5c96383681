/*
 * Stand-in for io.fabric.sdk.android.Fabric, the crash-reporting SDK's entry point (not served;
 * the crash-reporting service is not rebuilt). with() only records the kits it was given.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric
{
    private static Fabric sInstance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits)
    {
        this.kits = kits;
    }

    /**
     * The context is ignored and no kit is started, whereas the real Fabric.with initialises each
     * kit it is given.
     */
    public static synchronized Fabric with(Context context, Kit... kits)
    {
        sInstance = new Fabric(Arrays.asList(kits));
        return sInstance;
    }
}
