package com.hp.android.print.printer;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.hp.android.print.utils.IntentUtils;
import com.hp.eprint.ble.data.BleInformation;
import com.hp.eprint.ble.data.BleServiceFilter;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.wifip2p.data.WifiP2pPrinter;

/**
 * Base type for every printer kind. By default a printer does not match any BLE service.
 */
public abstract class Printer extends PrinterInfo implements BleServiceFilter, PrintingPath {

    /**
     * generate a specific instance of a printer object based on its category
     * @param bundle carrying the printer category
     * @return instance of the matching subclass, or null if no category matches
     */
    public static Printer newInstance(Bundle bundle) {
        // Categories are checked in order, so the first one that matches wins.
        Printer result = null;

        if (IntentUtils.isCategory(bundle, "com.hpeprint.intent.category.LOCAL")) {
            result = new LocalPrinter(bundle);
        } else if (IntentUtils.isCategory(bundle, "com.hpeprint.intent.category.CLOUD")) {
            result = new CloudPrinter(bundle);
        } else if (IntentUtils.isCategory(bundle, "com.hpeprint.intent.category.PPL")) {
            result = new Service(bundle);
        } else if (IntentUtils.isCategory(bundle, "com.hpeprint.intent.category.WIFIP2P")) {
            result = new WifiP2pPrinter(bundle);
        }
        return result;
    }

    /**
     * Gets a property for network identification of the printer
     *
     * @return String
     */
    public abstract String getNetName();

    public abstract PrinterStatus getStatus();

    public abstract void setStatus(PrinterStatus status);

    public abstract long getLastTimeUsed();

    public abstract void setLastTimeUsed(long lastTimeUsedAsDate);

    /**
     * Get bundle data that can be used in an intent
     *
     * @return bundle with the printer's data
     */
    public abstract Bundle getIntentBundle();

    /**
     * The printer's intent bundle while it is reachable, or null while its status is offline.
     */
    @Override
    public Bundle refresh() {
        return getStatus() == PrinterStatus.OFFLINE ? null : getIntentBundle();
    }

    @Override
    public boolean isProperBleService(@NonNull BleInformation bleInformation) {
        return false;
    }
}
