/*
 * Wraps an adapter change as a Runnable so it can be handed to the UI thread, where the list may
 * be changed.
 */
package com.hp.eprint.device;

/**
 * Adds a printer that answered with its printer ID to the list (on the UI thread).
 */
final class ResolvedPrinterRunnable implements Runnable {
    private final AddPrinterFromWifiActivity activity;
    private final Printer printer;

    ResolvedPrinterRunnable(AddPrinterFromWifiActivity activity, Printer printer) {
        this.activity = activity;
        this.printer = printer;
    }

    @Override
    public void run() {
        // Matching goes through Printer.equals, so a printer that answers again with the same
        // serial number or address keeps its single row.
        if (activity.printerAdapter.getPosition(printer) < 0) {
            activity.printerAdapter.add(printer);
        }
    }
}
