/*
 * Represents a Wi-Fi Direct peer as a printer, built from a framework peer, from an intent bundle,
 * or from XML through the Simple framework's annotated fields. Its identity is the peer address,
 * compared without case. The status is stored in string form, so it serialises and crosses bundles
 * unchanged. getIntentBundle and the bundle constructor work as a pair: the name, first MAC
 * address, status and last-used time round-trip, while the model is not read back but recomputed
 * from the name.
 */
package com.hp.eprint.wifip2p.data;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;

import com.hp.android.print.printer.Printer;
import com.hp.android.print.printer.PrinterStatus;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A printer reached by Wi-Fi Direct, known by its peer name (e.g. "DIRECT-4B-HP OfficeJet Pro
 * 8710") and its peer MAC address.
 */
@Root(name = "WifiP2pPrinter", strict = false)
public class WifiP2pPrinter extends Printer {

    /**
     * Written under both the category key and the sub-category key of the bundle.
     */
    private static final String CATEGORY = "com.hpeprint.intent.category.WIFIP2P";

    /**
     * required = false on every element means a missing element leaves its field at the Java
     * default: null for the strings and 0 for the time.
     */
    @Element(name = "DeviceName", required = false)
    private String mDeviceName;
    @Element(name = "DeviceAddress", required = false)
    private String mDeviceAddress;
    @Element(name = "Status", required = false)
    private String mStatus;
    @Element(name = "LastTimeUsed", required = false)
    private long mLastTimeUsed;

    /**
     * Leaves every field at its default; the Simple reader fills the annotated fields from XML.
     */
    public WifiP2pPrinter() {
    }

    /** A peer the framework reported; a peer that can be invited is online, one already in a group busy. */
    public WifiP2pPrinter(WifiP2pDevice device) {
        mDeviceName = device.deviceName;
        mDeviceAddress = device.deviceAddress;
        PrinterStatus status;
        // CONNECTED counts as online, just like AVAILABLE. Any other status except UNAVAILABLE,
        // such as INVITED or FAILED, falls to the last branch and becomes BUSY.
        if (device.status == WifiP2pDevice.AVAILABLE || device.status == WifiP2pDevice.CONNECTED) {
            status = PrinterStatus.ONLINE;
        } else if (device.status == WifiP2pDevice.UNAVAILABLE) {
            status = PrinterStatus.OFFLINE;
        } else {
            status = PrinterStatus.BUSY;
        }
        mStatus = status.toString();
    }

    /** Rebuilds the printer from a bundle made by getIntentBundle. */
    public WifiP2pPrinter(Bundle bundle) {
        mDeviceName = bundle.getString("org.ralvino.intent.extra.PRINTER_NET_NAME");
        ArrayList<String> macs = bundle.getStringArrayList("com.hpeprint.intent.extra.PRINTER_MAC_ADDRESS");
        // Only the first address is kept. A missing or empty list leaves the address null, which
        // makes this printer unequal to every other.
        mDeviceAddress = (macs != null && !macs.isEmpty()) ? macs.get(0) : null;
        mStatus = bundle.getString("com.hpeprint.intent.extra.PRINTER_STATUS");
        // Bundle.getLong gives 0 when the key is absent.
        mLastTimeUsed = bundle.getLong("com.hpeprint.intent.extra.PRINTER_LAST_TIME_USED");
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * The model part of the peer name: "DIRECT-4B-HP OfficeJet Pro 8710" gives "HP OfficeJet Pro
     * 8710"; a name without the Wi-Fi Direct prefix is the model itself.
     */
    public String getModel() {
        String name = mDeviceName;
        // Trace for "DIRECT-xy-Name": the prefix matches ignoring case and index 9 is '-', so
        // substring(10) gives "Name". A name of 10 characters or fewer, or with any other
        // character at index 9, is returned as it is; null stays null.
        if (name != null && name.length() > 10 && name.regionMatches(true, 0, "DIRECT", 0, 6)
                && name.charAt(9) == '-') {
            name = name.substring(10);
        }
        return name;
    }

    @Override
    public String getSerialID() {
        return null;
    }

    @Override
    public List<String> getMacAddress() {
        // A new list is built on each call, empty when there is no address, so changing it does
        // not touch this printer.
        List<String> macs = new ArrayList<String>();
        if (mDeviceAddress != null) {
            macs.add(mDeviceAddress);
        }
        return macs;
    }

    @Override
    public String getNetName() {
        return mDeviceName;
    }

    @Override
    public PrinterStatus getStatus() {
        return PrinterStatus.fromString(mStatus);
    }

    @Override
    public void setStatus(PrinterStatus status) {
        // A null status is stored as null, which getIntentBundle later writes as OFFLINE.
        mStatus = status != null ? status.toString() : null;
    }

    @Override
    public long getLastTimeUsed() {
        return mLastTimeUsed;
    }

    @Override
    public void setLastTimeUsed(long lastTimeUsed) {
        mLastTimeUsed = lastTimeUsed;
    }

    @Override
    public Bundle getIntentBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", CATEGORY);
        bundle.putString("com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY", CATEGORY);
        bundle.putString("org.ralvino.intent.extra.PRINTER_MODEL", getModel());
        bundle.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", mDeviceName);
        // Copied into an ArrayList because the bundle takes only that type, while getMacAddress is
        // declared to return a List.
        bundle.putStringArrayList("com.hpeprint.intent.extra.PRINTER_MAC_ADDRESS", new ArrayList<String>(getMacAddress()));
        // A null status is written as OFFLINE, so the bundle never carries a missing status.
        bundle.putString("com.hpeprint.intent.extra.PRINTER_STATUS", mStatus != null ? mStatus : PrinterStatus.OFFLINE.toString());
        bundle.putLong("com.hpeprint.intent.extra.PRINTER_LAST_TIME_USED", mLastTimeUsed);
        return bundle;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof WifiP2pPrinter)) {
            return false;
        }
        WifiP2pPrinter other = (WifiP2pPrinter) object;
        // Two printers without an address are never equal unless they are the same object; a null
        // address on the other side also gives false from equalsIgnoreCase.
        return mDeviceAddress != null && mDeviceAddress.equalsIgnoreCase(other.mDeviceAddress);
    }

    @Override
    public int hashCode() {
        // Lower-cased to match the case-blind equals, so addresses that differ only in case hash
        // alike; a printer with no address hashes to 0.
        return mDeviceAddress != null ? mDeviceAddress.toLowerCase().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "WifiP2pPrinter{" + mDeviceName + "@" + mDeviceAddress + " " + mStatus + "}";
    }
}
