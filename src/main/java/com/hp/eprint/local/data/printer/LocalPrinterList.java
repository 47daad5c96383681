/*
 * Holds LocalPrinter entries that Simple XML reads and writes as the LocalPrinters element under a
 * LocalPrinterList root. add keeps one entry per equal printer and moves it to the end with a
 * fresh use time, so the list runs from least to most recently added. Lookups by Uri go through
 * find, which the Uri form of remove also uses.
 */
package com.hp.eprint.local.data.printer;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The local printers a user keeps (added or preferred), stored with Simple XML like the cloud
 * printer list.
 */
@Root(name = "LocalPrinterList")
public class LocalPrinterList implements Iterable<LocalPrinter> {
    @ElementList(name = "LocalPrinters")
    private List<LocalPrinter> mPrinters;

    public LocalPrinterList() {
        mPrinters = new ArrayList<LocalPrinter>();
    }

    /**
     * Replaces an equal printer already in the list and marks the printer as just used.
     */
    public void add(LocalPrinter printer) {
        // Removing first means a printer added twice keeps a single entry, now at the end.
        // Example: [A, B] plus A again gives [B, A].
        remove(printer);
        printer.setLastTimeUsed(System.currentTimeMillis());
        mPrinters.add(printer);
    }

    public LocalPrinter find(Uri uri) {
        for (LocalPrinter printer : mPrinters) {
            // A null Uri matches nothing, so find(null) returns null.
            if (uri != null && uri.equals(printer.getUri())) {
                return printer;
            }
        }
        return null;
    }

    public List<LocalPrinter> getAll() {
        // Returns the live list, so changes the caller makes change this list too.
        return mPrinters;
    }

    public List<Bundle> getIntentBundles() {
        List<Bundle> bundles = new ArrayList<Bundle>();
        for (LocalPrinter printer : mPrinters) {
            bundles.add(printer.getIntentBundle());
        }
        return bundles;
    }

    @Override
    public Iterator<LocalPrinter> iterator() {
        return mPrinters.iterator();
    }

    /** Removes the first printer equal to the given one; null removes nothing. */
    public void remove(LocalPrinter printer) {
        for (int i = 0; i < mPrinters.size(); ++i) {
            if (mPrinters.get(i).equals(printer)) {
                mPrinters.remove(i);
                break;
            }
        }
    }

    public void remove(Uri uri) {
        // An unknown Uri makes find return null, which remove then ignores.
        remove(find(uri));
    }

    public int size() {
        return mPrinters.size();
    }
}
