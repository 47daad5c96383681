package com.hp.android.print.nfc;

import com.hp.android.print.printer.manager.CombinedPrinter;

/**
 * Callback for printer connection results.
 */
public interface ConnectionCallback {
    /**
     * Printer connected.
     *
     * @param combinedPrinter printer
     */
    void onPrinterConnected(CombinedPrinter combinedPrinter);

    /**
     * Printer connection failed or was cancelled.
     *
     * @param e error detail, or null when cancelled
     */
    void onConnectionError(Exception e);
}
