/*
 * Runs one shared Bluetooth LE scan for nearby printers and keeps the latest usable results for
 * lookups. The first call to getInstance builds the scanner and sets its options if BLE is
 * available. Adding an observer starts the scan, and removing the last one stops it. Each
 * non-empty batch of scan results is filtered into bleInformationList and sent to observers as a
 * BLE_UPDATE PrinterEvent. findBleInformation and findMatchingPrinter search that same list, so
 * they only see what the most recent batch kept.
 */
package com.hp.android.print.printer.discovery;

import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.preview.ble.BleSuggestionManager;
import com.hp.android.print.printer.manager.PrinterCombiner;
import com.hp.android.print.printer.manager.PrinterEvent;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.Logger;
import com.hp.blediscover.BleDevice;
import com.hp.blediscover.BleError;
import com.hp.blediscover.DiscoveryClient;
import com.hp.blediscover.DiscoverySettings;
import com.hp.blediscover.parser.ServiceDataParser;
import com.hp.eprint.ble.data.BleInformation;
import com.hp.eprint.ble.data.BleServiceFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton BLE discovery service.
 */
public class BleDiscovery extends EprintObservable {

    /**
     * Passed to the scanner as its update period, in milliseconds.
     */
    private static final long SCAN_INTERVAL_MS = 250;

    private static final String TAG = BleDiscovery.class.getName();
    private static BleDiscovery instance;
    /**
     * Read once when the class initializes, so the application context must already exist before
     * the first use of this class.
     */
    private static Context appContext = EprintApplication.getAppContext();
    /**
     * Created in the constructor; addObserver, startDiscovery and stopDiscovery all drive this one
     * client.
     */
    private DiscoveryClient bleScanner;

    /**
     * Results kept from the most recent non-empty batch. It is cleared at the start of each update
     * and when startDiscovery finds the nearby dialog disallowed.
     */
    private ArrayList<BleInformation> bleInformationList = new ArrayList<>();

    private BleDiscovery() {
        if (bleScanner == null) {
            bleScanner = new DiscoveryClient(appContext);
        }

        // Initial setup
        if (BleSuggestionManager.isBleAvailable(appContext)) {
            Logger.info(TAG, "::BleDiscovery:Initializing BLE for API level: " + Build.VERSION.SDK_INT);
            // ScanSettings exists only from Lollipop on, so older API levels get the same options
            // without a scan mode.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bleScanner.setOptions(new DiscoverySettings.Builder()
                        .addParser(new ServiceDataParser())
                        .setUpdatePeriod(SCAN_INTERVAL_MS)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .build());
            } else {
                bleScanner.setOptions(new DiscoverySettings.Builder()
                        .addParser(new ServiceDataParser())
                        .setUpdatePeriod(SCAN_INTERVAL_MS)
                        .build());
            }
        }

    }

    public static BleDiscovery getInstance() {
        if (instance == null) {
            instance = new BleDiscovery();
        }
        return instance;
    }

    /**
     * Rebuilds the list from one batch. For example, a batch of three, one with no BluetoothDevice
     * and one without a name, leaves a list of one. If every entry is filtered out, the list ends
     * empty and observers are not told.
     */
    private void updateBleList(List<BleDevice> discoveredDevices) {
        Logger.info(TAG, "::updateBleList: " + discoveredDevices);
        bleInformationList.clear();

        for (BleDevice bleDevice : discoveredDevices) {
            if (bleDevice.getBluetoothDevice() == null) {
                Logger.warning(TAG, "Invalid Bluetooth device");
                continue;
            }

            // Entries lacking a MAC address or name are still logged below but are not kept.
            final BleInformation bleInformation = new BleInformation(bleDevice);
            // A minimum requirement for a printer to be added to the printer list is that
            // it has a MAC address and a name
            if (bleInformation.getMacAddress() != null && bleInformation.getDeviceName() != null) {
                bleInformationList.add(bleInformation);
            }

            Logger.info(TAG, "Updating Bluetooth device " + bleInformation);
        }

        if (!bleInformationList.isEmpty()) {
            Logger.info(TAG, "Updating BLE printer: " + bleInformationList.size());
            sendUpdate(new PrinterEvent(PrinterEvent.EventType.BLE_UPDATE, bleInformationList));
        }
    }

    /**
     * Returns the first kept entry that the filter accepts, in list order. Returns null when the
     * filter is null or nothing matches.
     */
    public BleInformation findBleInformation(@Nullable BleServiceFilter bleServiceFilter) {

        if (bleServiceFilter == null || bleInformationList == null) {
            return null;
        }

        // Looping through the discovered BLE devices to find a matching service
        for (BleInformation bleInformation : bleInformationList) {
            if (bleServiceFilter.isProperBleService(bleInformation)) {
                return bleInformation;
            }
        }

        return null;
    }

    /**
     * Returns the first kept entry whose MAC matches any of the given addresses by
     * PrinterCombiner.anyMacMatches. Returns null for a null list or no match.
     */
    public BleInformation findMatchingPrinter(List<String> macs) {

        if (macs == null) {
            return null;
        }
        // Looping through the discovered BLE devices to find a matching MAC address
        for (BleInformation bleInformation : bleInformationList) {
            if (PrinterCombiner.anyMacMatches(bleInformation.getMacAddress(), macs)) {
                Logger.info(TAG, "getCombinedMatches:: match: MAC:" + macs.toString());
                return bleInformation;
            }
        }

        return null;
    }

    @Override
    public void addObserver(EprintObserver o) {
        super.addObserver(o);
        // Start discovering, if not already doing so
        if (!bleScanner.isDiscovering()) {
            startDiscovery();
        }
    }

    public void startDiscovery() {
        Logger.info(TAG, "::startDiscovery");
        // When the nearby dialog may not be shown, no scan starts and the cache is emptied, so
        // both lookups return null.
        if (!BleSuggestionManager.canShowNearbyDialog(appContext)) {
            Logger.info(TAG, "::startDiscovery:Cleaning up BLE cache");
            bleInformationList.clear();
        } else if (bleScanner.isDiscovering()) {
            Logger.info(TAG, "::startDiscovery:Already discovering");
        } else {
            bleScanner.startDiscovery(new DiscoveryClient.Listener() {
                @Override
                public void onDevicesFound(List<BleDevice> discoveredDevices) {

                    // Empty batches are dropped, so they do not wipe out the last known list.
                    if (discoveredDevices.isEmpty()) {
                        Logger.info(TAG, "::startDiscovery:onErrors: Empty BLE device list");
                        return;
                    }

                    updateBleList(discoveredDevices);
                }

                @Override
                public void onErrors(List<BleError> errors) {
                    if (errors.isEmpty()) {
                        Logger.info(TAG, "::startDiscovery:onErrors: Empty error message");
                    } else {
                        Logger.info(TAG, "::startDiscovery:onErrors: " + errors);
                    }
                }
            });
        }
    }

    @Override
    public void deleteObserver(EprintObserver o) {
        super.deleteObserver(o);
        // Removing the last observer ends the scan.
        if (observers.size() == 0) {
            stopDiscovery();
        }
    }

    public void stopDiscovery() {
        Logger.info(TAG, "::stopDiscovery");
        // Only stop discovering if no one else is listening
        if (observers.size() == 0) {
            bleScanner.stopDiscovery();
        }
    }
}
