/*
 * Single-use worker thread named after its class. setListener must be called before start. run
 * then hands the listener to BeaconingHelper.search and afterward sends the end notice.
 */
package com.hp.eprint.device;

import android.util.Log;

import java.io.IOException;

/**
 * Runs one printer search off the UI thread and tells its listener of each printer found, then
 * of the end of the search.
 */
class PrinterSearchThread extends Thread {
    private static final String TAG = PrinterSearchThread.class.getSimpleName();
    private final BeaconingHelper helper;
    /**
     * Volatile so that a listener set on the starting thread is seen by the search thread.
     */
    private volatile PrinterDiscoveryListener listener;

    PrinterSearchThread(BeaconingHelper helper) {
        super(TAG);
        this.helper = helper;
    }

    void setListener(PrinterDiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            helper.search(listener);
        } catch (IOException e) {
            // A failed search is only logged, and the end notice below still follows, so the
            // search ends on screen either way.
            Log.e(TAG, "Printer search failed", e);
        }
        // An interrupted thread skips the end notice, so a cancelled search ends quietly.
        if (!isInterrupted()) {
            listener.runBeaconingRounds();
        }
    }
}
