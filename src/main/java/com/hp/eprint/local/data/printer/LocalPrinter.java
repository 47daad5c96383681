/*
 * Represents a printer on the local network as a Printer subclass; Simple XML writes it to and
 * reads it from XML, and an Android Bundle carries it between components. Instances come from a
 * discovered NetworkDevice, from an InetAddress with model and domain, from a Bundle, or empty for
 * the XML parser, and setters fill them in later. getIntentBundle and the Bundle constructor share
 * the same extras keys, so a printer can travel in an Intent and be rebuilt. Equality rests on the
 * serial number, then on the URI, and isProperBleService links a BLE device to the printer by MAC,
 * UUID or IP.
 */
package com.hp.eprint.local.data.printer;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.hp.discovery.net.NetworkDevice;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.Printer;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.manager.PrinterCombiner;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PrinterUtils;
import com.hp.eprint.ble.data.BleInformation;
import com.hp.eprint.client.XmlUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * This structure represents a local printer instance allowing ePrint to handle local printers.
 */
@Root(name = "LocalPrinter", strict = false)
public class LocalPrinter extends Printer {

    /**
     * Log tag for the BLE matching messages.
     */
    private static final String TAG = LocalPrinter.class.getSimpleName();

    /***********************************************************************
     ************************** Compare Field **************************
     ***********************************************************************/
    public enum CompareField {
        /**
         * Selects which attribute compareTo matches against the given string.
         */
        IP_ADDRESS, DOMAIN_NAME, STATUS, MODEL_NAME;
    }

    /***********************************************************************
     ************************** Private Fields **************************
     ***********************************************************************/
    private InetAddress mAddress;
    @Element(name = "Model", required = false)
    private String mModel;
    @Element(name = "MakeAndModel", required = false)
    private String mMakeAndModel;
    /**
     * Host address as text. getUri uses it first, and the IP matching in isProperBleService checks
     * it. When the printer is built from a Bundle it holds the string form of the PRINTER extra.
     */
    @Element(name = "HostAddress", required = false)
    private String mHostAddress;
    @Element(name = "DomainName", required = false)
    private String mDomainName;
    @Element(name = "Capabilities", required = false)
    private PrinterCapabilities capabilities;
    /**
     * Stored as a PrinterStatus constant name so that it survives XML and Bundle round trips;
     * getStatus converts it back and treats null as OFFLINE.
     */
    @Element(name = "PrinterStatus", required = false)
    private String mPrinterStatus;
    @ElementList(name = "PrinterImages", required = false)
    private ArrayList<String> mPrinterImages;
    @Element(name = "PrinterSerialNumber", required = false)
    private String mSerialNumber;
    @Element(name = "PrinterUUID", required = false)
    private String mPrinterUUID;
    @Element(name = "PrinterProductNumber", required = false)
    private String mProductNumber;
    /**
     * Raw MAC strings as received. getMacAddress returns formatted copies, while
     * isProperBleService compares the raw values.
     */
    @ElementList(name = "MacAddress", required = false)
    private List<String> mMacAddress;
    /**
     * Primitive fields keep 0 or false when their element is absent.
     */
    @Element(name = "LastTimeUsed", required = false)
    private long mLastTimeUsed;
    @Element(name = "manualAdded", required = false)
    private boolean manuallyAdded;
    @Element(name = "subCategory", required = false)
    private String subCategory;
    @Element(name = "DeviceID", required = false)
    private String mDeviceID;

    /**
     * Chained by the other constructors; leaves every field at its default value.
     */
    public LocalPrinter() {
    }

    /**
     * Copies host address, model, domain and UUID from discovery. mAddress stays null until
     * fetchInetAddress or setAddress is called.
     */
    public LocalPrinter(NetworkDevice device) {
        this();
        mHostAddress = device.getHostAddress();
        mModel = device.getModel();
        mDomainName = device.getDomainName();
        mPrinterUUID = device.getUuid();
    }

    /**
     * Sets mAddress but leaves mHostAddress null, so getUri falls back to the address, e.g.
     * 192.168.1.5.
     */
    public LocalPrinter(InetAddress address, String model, String domain) {
        this();
        this.mAddress = address;
        this.mModel = model;
        this.mDomainName = domain;
    }

    /**
     * Rebuilds a printer from the extras that getIntentBundle writes. The PRINTER extra must be
     * present, since toString is called on it. The last-used time is not read back, so it stays 0.
     */
    public LocalPrinter(Bundle bundle) {
        this();
        mHostAddress = bundle.getParcelable("org.ralvino.intent.extra.PRINTER").toString();
        mModel = bundle.getString("org.ralvino.intent.extra.PRINTER_MODEL");
        mMakeAndModel = bundle.getString("com.hpeprint.intent.extra.SUPPLIES_PRINTER_MAKE_AND_MODEL");
        mDomainName = bundle.getString("org.ralvino.intent.extra.PRINTER_DOMAIN_NAME");
        mPrinterStatus = bundle.getString("com.hpeprint.intent.extra.PRINTER_STATUS");
        capabilities = (PrinterCapabilities) bundle.getSerializable("org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES");
        mPrinterImages = bundle.getStringArrayList("com.hpeprint.intent.extra.PRINTER_IMAGES");
        mSerialNumber = bundle.getString("com.hpeprint.intent.extra.PRINTER_SERIAL");
        mPrinterUUID = bundle.getString("com.hpeprint.intent.extra.PRINTER_UUID");
        mProductNumber = bundle.getString("com.hpeprint.intent.extra.SUPPLIES_PRINTER_PRODUCT_NUMBER");
        mMacAddress = bundle.getStringArrayList("com.hpeprint.intent.extra.PRINTER_MAC_ADDRESS");
        manuallyAdded = bundle.getBoolean("com.hpeprint.intent.extra.PRINTER_MANUALLY_ADDED");
        subCategory = bundle.getString("com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY");

        // getIntentBundle does not write this key, so after a round trip mAddress stays null and
        // getUri relies on mHostAddress.
        if (bundle.containsKey("com.hpeprint.intent.extra.INET_ADDRESS")) {
            mAddress = (InetAddress) bundle.getSerializable("com.hpeprint.intent.extra.INET_ADDRESS");
        }
    }

    /**
     * Two printers are equal when both have non-empty serial numbers and those serials match. If
     * either serial is null or empty, the comparison falls back to the URI strings, which must
     * both be non-empty and identical.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else if (object != null && object instanceof LocalPrinter) {
            LocalPrinter printer = (LocalPrinter) object;
            String serialNumber = printer.getSerialID();
            String serial = getSerialID();
            // Example: serials ABC and ABC are equal even when the hosts differ, while serial ABC
            // against a printer with no serial compares URIs instead.
            if (serialNumber != null && serial != null && !serialNumber.isEmpty() && !serial.isEmpty()) {
                result = serialNumber.equals(serial);
            } else {
                // getUri builds the URI from the host address, so an empty host string gives an
                // empty URI, and the pair is treated as unequal.
                String uri = printer.getUri() != null ? printer.getUri().toString() : "";
                String uriSelf = getUri() != null ? getUri().toString() : "";
                result = uri.length() > 0 && uriSelf.length() > 0 && uri.equals(uriSelf);
            }
        }
        return result;
    }

    /***********************************************************************
     ********************************* Compare **********************************
     ***********************************************************************/
    public boolean compareTo(String value, CompareField field) {
        // A null value gives false. IP_ADDRESS prefers the resolved mAddress over mHostAddress,
        // DOMAIN_NAME needs an exact match, STATUS compares against the PrinterStatus constant
        // name, and MODEL_NAME ignores case. For example, a printer with no stored status matches
        // ("OFFLINE", STATUS).
        boolean result = false;

        if (value != null) {
            switch (field) {
                case IP_ADDRESS:
                    result = value.equals(mAddress != null ? mAddress.getHostAddress() : mHostAddress);
                    break;
                case DOMAIN_NAME:
                    result = value.equals(mDomainName);
                    break;
                case STATUS:
                    result = (getStatus() != null && getStatus().name().equals(value));
                    break;
                case MODEL_NAME:
                    result = mModel.equalsIgnoreCase(value);
                    break;
            }
        }

        return result;
    }

    /***********************************************************************
     ********************************* Getters **********************************
     ***********************************************************************/
    @Override
    public Bundle getIntentBundle() {
        // Marks the printer with the local category and writes each field under the key the Bundle
        // constructor reads. A null status is written as OFFLINE so readers find a value. getUri
        // is called twice, so either mHostAddress or mAddress has to be set.
        Bundle bundle = new Bundle();
        bundle.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", "com.hpeprint.intent.category.LOCAL");
        bundle.putParcelable("org.ralvino.intent.extra.PRINTER", getUri());
        bundle.putString("org.ralvino.intent.extra.PRINTER_MODEL", mModel);
        bundle.putString("com.hpeprint.intent.extra.SUPPLIES_PRINTER_MAKE_AND_MODEL", mMakeAndModel);
        bundle.putSerializable("org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES", getCapabilities());
        bundle.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", getUri().toString());
        bundle.putString("org.ralvino.intent.extra.PRINTER_DOMAIN_NAME", mDomainName);
        bundle.putStringArrayList("com.hpeprint.intent.extra.PRINTER_IMAGES", mPrinterImages);
        bundle.putString("com.hpeprint.intent.extra.PRINTER_SERIAL", mSerialNumber);
        bundle.putString("com.hpeprint.intent.extra.PRINTER_UUID", mPrinterUUID);
        bundle.putString("com.hpeprint.intent.extra.SUPPLIES_PRINTER_PRODUCT_NUMBER", mProductNumber);
        bundle.putStringArrayList("com.hpeprint.intent.extra.PRINTER_MAC_ADDRESS", (ArrayList<String>) mMacAddress);
        bundle.putString("com.hpeprint.intent.extra.PRINTER_STATUS", mPrinterStatus != null ? mPrinterStatus : PrinterStatus.OFFLINE.toString());
        bundle.putLong("com.hpeprint.intent.extra.PRINTER_LAST_TIME_USED", mLastTimeUsed);
        bundle.putBoolean("com.hpeprint.intent.extra.PRINTER_MANUALLY_ADDED", manuallyAdded);
        bundle.putString("com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY", getSubCategory());
        return bundle;
    }

    @Override
    public String getSerialID() {
        return mSerialNumber;
    }

    @Override
    public List<String> getMacAddress() {
        // Returns null when no MACs are stored. Otherwise it builds a new list of the same size,
        // with each entry passed through PrinterUtils.formatMacAddress, and leaves the stored list
        // unchanged.
        List<String> properMacAddresses;
        if (mMacAddress == null) {
            properMacAddresses = null;
        } else {
            properMacAddresses = new ArrayList<String>(mMacAddress.size());

            for (String next : mMacAddress) {
                properMacAddresses.add(PrinterUtils.formatMacAddress(next));
            }
        }

        return properMacAddresses;
    }

    @Override
    public long getLastTimeUsed() {
        return mLastTimeUsed;
    }

    public ArrayList<String> getPrinterImages() {
        return mPrinterImages;
    }

    @Override
    public String getNetName() {
        // The network name is the URI string, the same value getIntentBundle stores under
        // PRINTER_NET_NAME.
        return getUri().toString();
    }

    public String getDomain() {
        return mDomainName;
    }

    public String getModel() {
        return mModel;
    }

    public String getMakeAndModel() {
        return mMakeAndModel;
    }

    public PrinterCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public PrinterStatus getStatus() {
        // A stored string has to be an exact PrinterStatus constant name for valueOf to succeed;
        // null maps to OFFLINE.
        return mPrinterStatus == null ? PrinterStatus.OFFLINE : PrinterStatus.valueOf(mPrinterStatus);
    }

    public String getHostAddress() {
        return mHostAddress;
    }

    public InetAddress getAddress() {
        return mAddress;
    }

    public String getProductNumber() {
        return mProductNumber;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public boolean isManuallyAdded() {
        return manuallyAdded;
    }

    public Uri getUri() {
        // If mHostAddress is null, use mAddress
        return Uri.parse(mHostAddress != null ? mHostAddress : mAddress.getHostAddress());
    }

    /**
     * Resolves the given name with InetAddress.getByName, which may block on a DNS lookup. If it
     * fails, the error is logged and mAddress keeps its previous value.
     */
    public void fetchInetAddress(String printerNetName) {
        try {
            mAddress = InetAddress.getByName(printerNetName);
        } catch (UnknownHostException e) {
            Logger.info(LocalPrinter.class.getName(), "Error converting EXTRA_PRINTER_NET_NAME to a valid addr: ", e);
        }
    }

    /**
     * Resolves the current URI string, which turns a stored mHostAddress into mAddress, e.g. after
     * loading from XML, which does not restore mAddress.
     */
    public void fetchInetAddress() {
        try {
            mAddress = InetAddress.getByName(getUri().toString());
        } catch (UnknownHostException e) {
            Logger.info(LocalPrinter.class.getName(), "Error converting EXTRA_PRINTER_NET_NAME to a valid addr: ", e);
        }
    }

    /***********************************************************************
     ********************************* Setters **********************************
     ***********************************************************************/
    public void setSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    @Override
    public void setLastTimeUsed(long lastTimeUsed) {
        this.mLastTimeUsed = lastTimeUsed;
    }

    public void setPrinterImages(ArrayList<String> printerImages) {
        this.mPrinterImages = printerImages;
    }

    public void setModel(String model) {
        // A null or empty model is ignored, so a model already known is kept.
        if (model != null && !model.isEmpty()) {
            this.mModel = model;
        }
    }

    public void setMakeAndModel(String makeAndModel) {
        this.mMakeAndModel = makeAndModel;
    }

    public void setCapabilities(PrinterCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public void setStatus(PrinterStatus printerStatus) {
        // A null status is stored as OFFLINE, so getStatus and getIntentBundle get a concrete
        // status.
        if (printerStatus != null) {
            this.mPrinterStatus = printerStatus.name();
        } else {
            this.mPrinterStatus = PrinterStatus.OFFLINE.name();
        }
    }

    public void setAddress(InetAddress address) {
        this.mAddress = address;
    }

    public void setProductNumber(String productNumber) {
        this.mProductNumber = productNumber;
    }

    public void setMacAddress(List<String> macAddress) {
        this.mMacAddress = macAddress;
    }

    public void setManuallyAdded(boolean manuallyAdded) {
        this.manuallyAdded = manuallyAdded;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    @Override
    public boolean isProperBleService(@NonNull BleInformation bleInformation) {
        boolean result = false;
        String macAddress = bleInformation.getDeviceAddress();
        if (mMacAddress != null) {
            for (String next : mMacAddress) {
                // The raw stored MAC is passed, and PrinterCombiner.macAddressMatches decides how
                // the two strings compare.
                if (PrinterCombiner.macAddressMatches(next, macAddress)) {
                    Logger.info(TAG, "BLE matching: Local printer is matched by Mac address: " + next + " " + macAddress + " " + bleInformation.getDeviceName() + " near:" + bleInformation.isNear());
                    result = true;
                    break;
                }
            }
        }
        if (!result) {
            String mdnsId = bleInformation.getMdnsId();
            if (mdnsId != null && mPrinterUUID != null && mdnsId.equalsIgnoreCase(mPrinterUUID)) {
                Logger.info(TAG, "BLE matching: Local printer is matched by UUID: " + mPrinterUUID + " " + bleInformation.getDeviceName() + " near:" + bleInformation.isNear());
                result = true;
            } else {
                // Addresses are checked only when the UUID check fails, and IPv6 only when IPv4
                // gave no match.
                String addressIpv4 = bleInformation.getIpV4Address();
                String addressIpv6 = bleInformation.getIpV6Address();
                if (addressIpv4 != null) {
                    if (mHostAddress != null && addressIpv4.equalsIgnoreCase(mHostAddress)) {
                        Logger.info(TAG, "BLE matching Local printer is matched by address: " + addressIpv4 + " " + bleInformation.getDeviceName() + " near:" + bleInformation.isNear());
                        result = true;
                    } else if (mAddress != null && addressIpv4.equalsIgnoreCase(mAddress.getHostAddress())) {
                        Logger.info(TAG, "BLE matching: Local printer is matched by address: " + addressIpv4 + " " + bleInformation.getDeviceName() + " near:" + bleInformation.isNear());
                        result = true;
                    }
                }
                if (!result && addressIpv6 != null) {
                    if (mHostAddress != null && addressIpv6.equalsIgnoreCase(mHostAddress)) {
                        Logger.info(TAG, "BLE matching: Local printer is matched by address: " + addressIpv6 + " " + bleInformation.getDeviceName() + " near:" + bleInformation.isNear());
                        result = true;
                    } else if (mAddress != null && addressIpv6.equalsIgnoreCase(mAddress.getHostAddress())) {
                        Logger.info(TAG, "BLE matching: Local printer is matched by address: " + addressIpv6 + " " + bleInformation.getDeviceName() + " near:" + bleInformation.isNear());
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Returns the printer serialized to XML through XmlUtils, or null when no bytes come back.
        // The bytes are decoded with the platform default charset.
        final byte[] xml = XmlUtils.writeXml(this, false);
        String mString = null;
        if (xml != null) {
            mString = new String(xml);
        }
        return mString;
    }

    public void setDeviceID(String deviceID) {
        // A null or empty device ID is ignored, keeping any earlier value.
        if (deviceID != null && !deviceID.isEmpty()) {
            mDeviceID = deviceID;
        }
    }
}
