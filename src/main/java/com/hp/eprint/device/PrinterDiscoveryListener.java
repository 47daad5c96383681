package com.hp.eprint.device;

/**
 * Told about each printer a search finds on the local network, and when the search is over.
 */
public interface PrinterDiscoveryListener {

    /**
     * PrinterSearchThread sends the end notice on its own thread, not the UI thread. The default
     * does nothing, so implementers need supply only onPrinterFound.
     */
    void onPrinterFound(Printer printer);

    /** Called once the search has ended. */
    default void runBeaconingRounds() {
    }
}
