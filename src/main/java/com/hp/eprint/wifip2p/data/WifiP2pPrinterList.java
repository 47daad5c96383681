/*
 * Keeps an ordered, XML-serializable collection of Wi-Fi P2P printers keyed by device name. Adding
 * a printer replaces any entry with the same name and stamps it with the current time. Lookups and
 * removals call equals on the given name, so a null name throws NullPointerException. getAll hands
 * out the backing list itself, so callers share and can change the same list.
 */
package com.hp.eprint.wifip2p.data;

import android.os.Bundle;

import com.hp.eprint.local.data.printer.LocalPrinter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Simple XML maps this class to a WifiP2pPrinterList element and writes the printers inside a
 * LocalPrinters element list.
 */
@Root(name = "WifiP2pPrinterList")
public class WifiP2pPrinterList implements Iterable<LocalPrinter> {

    /** default constructor */
    public WifiP2pPrinterList() {
        // no-op
    }

    /**
     * All printers
     */
    @ElementList(name = "LocalPrinters")
    private List<WifiP2pPrinter> mPrinters = new ArrayList<WifiP2pPrinter>();

    /** Constructor using an existing list */
    public WifiP2pPrinterList(List<WifiP2pPrinter> wifiP2pPrinters) {
        // The caller's list becomes the backing list as is, so later changes through either
        // reference are seen by both.
        mPrinters = wifiP2pPrinters;
    }

    /**
     * size of our list
     */
	public int size() {
		return mPrinters.size();
	}

    /**
     * clear the list
     */
	public void clear() {
		mPrinters.clear();
	}

    /** get all devices */
	public List<WifiP2pPrinter> getAll() {
		return mPrinters;
	}

    /**
     * A helper to match a deviceName
     *
     * @param aDeviceName
     * @return a device if it matches, null if not
     */
	public WifiP2pPrinter find(String aDeviceName) {
		// Returns the first printer whose name equals the argument, or null when none does or the
		// list is empty.
		WifiP2pPrinter result = null;
		for (WifiP2pPrinter printer : mPrinters) {
			if (aDeviceName.equals(printer.getDeviceName())) {
				result = printer;
				break;
			}
		}
		return result;
	}

    /**
     * add a device to the list (we remove and re-add it)
     * @param aInfo
     */
    public void add(WifiP2pPrinter aInfo) {
        // if we already have this device, nuke it and add the fresh one
        remove(aInfo.getDeviceName());
        // The time is stamped after the old entry is gone, so the fresh object carries the newest
        // time and ends up last in the list.
        aInfo.setLastTimeUsed(System.currentTimeMillis());
        mPrinters.add(aInfo);
    }

    /**
     * remove a device by name from the list
     * @param aDeviceName
     */
    public void remove(String aDeviceName) {
        int size=mPrinters.size();
        for (int i=0; i<size; i++) {
            // Only the first matching entry is removed; breaking right away also keeps the loop
            // from indexing past the list, which has just shrunk by one.
            if (aDeviceName.equals(mPrinters.get(i).getDeviceName())) {
                mPrinters.remove(i);
                break;
            }
        }
    }

    /**
     * Get the printer
     * @param position the list position
     * @return the item
     */
    public WifiP2pPrinter get(int position) {
        return mPrinters.get(position);
    }

    /**
     * get the intent bundles of all printers
     */
    public ArrayList<Bundle> getIntentBundles() {
        ArrayList<Bundle> result = new ArrayList<Bundle>();
        for (WifiP2pPrinter printer : mPrinters) {
            result.add(printer.getIntentBundle());
        }

        return result;
    }

    @Override
    public Iterator<LocalPrinter> iterator() {
        return null;
    }
}
