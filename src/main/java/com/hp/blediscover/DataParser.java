package com.hp.blediscover;

import android.bluetooth.BluetoothGatt;
import android.os.ParcelUuid;

import com.hp.blediscover.gatt.GattCallback;
import com.hp.blediscover.gatt.GattConnection;

/**
 * Metadata parser. Contains methods for parsing and querying.
 */
public abstract class DataParser {
    /**
     * Called once the GATT services are known; queue characteristic reads here if required.
     */
    public void onServices(GattConnection connection, BluetoothGatt gatt, BleDevice.Builder device) {
    }

    /**
     * Called to read values queued in onServices; the base version does nothing.
     */
    public void readCharacteristics(GattConnection connection, BluetoothGatt gatt, BleDevice.Builder device) {}

    /**
     * Returns true when this parser recognised the advertising data.
     */
    public abstract boolean parse(GattCallback<BleDevice.Builder> callback, BleDevice.Builder device);

    /**
     * Null means the parser declares no service UUIDs.
     */
    public ParcelUuid[] getServiceUuids() {
        return null;
    }
}
