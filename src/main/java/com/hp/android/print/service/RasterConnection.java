/*
 * Service connection of the print job thread's raster provider: it stores the binder as the
 * thread's RasterProvider and raises connected, and on disconnection clears both.
 */
package com.hp.android.print.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.hp.android.print.RasterProvider;

/**
 * Connects the print job thread to the raster provider service of its job; the thread waits for
 * the connected flag.
 */
final class RasterConnection implements ServiceConnection {
    private final PrintJobThread thread;

    RasterConnection(PrintJobThread thread) {
        this.thread = thread;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A binder that is not a RasterProvider leaves connected false, so a waiting thread keeps
        // waiting.
        if (service instanceof RasterProvider) {
            thread.rasterProvider = (RasterProvider) service;
            thread.connected = true;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        thread.rasterProvider = null;
        thread.connected = false;
    }
}
