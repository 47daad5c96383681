/*
 * Keeps the local printer store in step with the account's ePrint printers. update() asks
 * PrinterService for the account's list, parses it and saves each new printer into a PrinterStore
 * opened by openStore(). clear() empties that store. Both methods open and close the store
 * themselves, so nothing but the context is held between calls.
 */
package com.hp.eprint.device;

import android.content.Context;

import com.hp.android.eprint.net.HttpResult;

import java.io.IOException;
import java.util.List;

/**
 * The ePrint printers the signed-in account may print to, kept in the local printer store:
 * update() fetches them from the ePrint service, clear() forgets them (as on an account change).
 */
public class DeviceWhitelist {
    private final Context context;

    public DeviceWhitelist(Context context) {
        this.context = context;
    }

    /** Adds the account's printers not stored yet. */
    public void update() throws IOException {
        HttpResult result = new PrinterService(context).fetchPrinters();
        // A failed answer stops here, before the store is touched, so the stored printers stay as
        // they were.
        if (result.isError()) {
            throw new IOException("Whitelist request failed: HTTP " + result.getStatusCode());
        }
        List<Printer> printers = PrinterService.parsePrinters(result.getBody());
        PrinterStore store = openStore();
        try {
            for (Printer printer : printers) {
                // The table requires a serial number and an email, so entries lacking either are
                // skipped. A printer whose serial number is already stored is left as it is and
                // never updated.
                if (printer.serialNumber != null && printer.email != null
                        && store.findBySerialNumber(printer.serialNumber) == null) {
                    store.save(printer);
                }
            }
        } finally {
            // Closed in finally so that a save that throws still releases the database.
            store.close();
        }
    }

    public void clear() throws IOException {
        PrinterStore store = openStore();
        try {
            store.clear();
        } finally {
            store.close();
        }
    }

    /**
     * Turns a store that cannot be opened into an IOException, so callers handle network and
     * database failures the same way.
     */
    private PrinterStore openStore() throws IOException {
        PrinterStore store = Printer.getPrinterStore(context);
        if (!store.open()) {
            throw new IOException("Printer database cannot be opened");
        }
        return store;
    }
}
