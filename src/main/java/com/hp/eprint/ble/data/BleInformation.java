/*
 * Copies what one BLE scan result advertises into final fields when it is constructed, and later
 * reads never go back to the scanned device. The Bluetooth address comes from the platform device
 * when the scan has one. The Wi-Fi Direct MAC, mDNS id and IP addresses come from advertised
 * strings, and each may be null.
 */
package com.hp.eprint.ble.data;

import android.bluetooth.BluetoothDevice;

import com.hp.blediscover.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * What a BLE scan tells about a printer nearby: its Bluetooth address and name, the MAC addresses
 * it can be matched by, its mDNS id and network addresses, and whether it is near.
 */
public class BleInformation {

    private final String deviceAddress;
    private final String deviceName;
    private final String wifiDirectMac;
    private final String mdnsId;
    private final String ipV4Address;
    private final String ipV6Address;
    private final boolean near;

    public BleInformation(BleDevice bleDevice) {
        BluetoothDevice device = bleDevice.getBluetoothDevice();
        deviceAddress = device != null ? device.getAddress() : null;
        String name = bleDevice.getString(BleDevice.DEVICE_NAME);
        // The name carried in the advertisement wins over the one the platform knows for the
        // device, and both can be null.
        deviceName = name != null ? name : (device != null ? device.getName() : null);
        wifiDirectMac = bleDevice.getString(BleDevice.WIFI_DIRECT_MAC);
        mdnsId = bleDevice.getString(BleDevice.MDNS_ID);
        ipV4Address = bleDevice.getString(BleDevice.IPV4);
        ipV6Address = bleDevice.getString(BleDevice.IPV6);
        near = bleDevice.isNear();
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The Bluetooth and Wi-Fi Direct MAC addresses known for the printer, or null when none. */
    public List<String> getMacAddress() {
        // Builds a new list each call, with the Bluetooth address first and then the Wi-Fi Direct
        // MAC, so a filter can match either one. It returns null rather than an empty list when
        // neither is known, so callers must check for null.
        List<String> macs = new ArrayList<String>();
        if (deviceAddress != null) {
            macs.add(deviceAddress);
        }
        if (wifiDirectMac != null) {
            macs.add(wifiDirectMac);
        }
        return macs.isEmpty() ? null : macs;
    }

    public String getMdnsId() {
        return mdnsId;
    }

    public String getIpV4Address() {
        return ipV4Address;
    }

    public String getIpV6Address() {
        return ipV6Address;
    }

    public boolean isNear() {
        return near;
    }

    @Override
    public String toString() {
        // Example output: 'BleInformation{Printer@AA:BB:CC:DD:EE:FF, near=true}'.
        return "BleInformation{" + deviceName + "@" + deviceAddress + ", near=" + near + "}";
    }
}
