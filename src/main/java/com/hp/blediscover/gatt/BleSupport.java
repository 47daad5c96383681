/*
 * Static helpers that decide whether BLE can be used and pull values out of GATT services and scan
 * records. getBluetoothState runs its checks in a fixed order (permission, feature, API level,
 * system service, adapter, power state) and returns the first failure as Left, or the adapter as
 * Right. GattCallback calls it before starting and before stopping a scan. getCharacteristicValue
 * is built on getCharacteristic.
 */
package com.hp.blediscover.gatt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.hp.blediscover.BleError;
import com.hp.blediscover.util.Either;
import com.hp.blediscover.util.Left;
import com.hp.blediscover.util.Right;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Utilities for adding BLE to your classes.
 */
public class BleSupport {
    /**
     * The 16-bit id written out on the Bluetooth base UUID, the same expansion ScanRecordParser
     * applies to 16-bit advertised UUIDs.
     */
    public static final UUID DEVICE_NAME_SERVICE_UUID =
            UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_NAME_CHARACTERISTIC_UUID =
            UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * Returns a characteristic.
     * Returns null if the characteristic's service or characteristic UUID are not found.
     */
    public static /*@Nullable*/ BluetoothGattCharacteristic getCharacteristic(
            BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = gatt.getService(serviceUUID);
        // A missing service and a missing characteristic both give null, so callers cannot tell
        // which level was absent.
        if (service == null) return null;

        return service.getCharacteristic(characteristicUUID);
    }

    /**
     * Returns the Bluetooth adapter if BLE can be used on this device, or the error that prevents it.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static Either<BleError, BluetoothAdapter> getBluetoothState(Context context) {
        BluetoothAdapter bleAdapter;

        // Permission is checked first, so a device that lacks it reports LOCATION_PERMISSION_ERROR
        // even where BLE is unsupported.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            return new Left<>(BleError.LOCATION_PERMISSION_ERROR);
        } else if (!isSupported(context)) {
            return new Left<>(BleError.UNSUPPORTED_ERROR);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Devices below JELLY_BEAN_MR2 get the same UNSUPPORTED_ERROR as devices without BLE
            // hardware.
            return new Left<>(BleError.UNSUPPORTED_ERROR);
        } else {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                return new Left<>(BleError.UNSUPPORTED_ERROR);
            } else {
                bleAdapter = manager.getAdapter();
            }
            if (bleAdapter == null) {
                return new Left<>(BleError.UNSUPPORTED_ERROR);
            } else if (bleAdapter.getState() != BluetoothAdapter.STATE_ON) {
                return new Left<>(BleError.BLUETOOTH_DISABLED_ERROR);
            }
        }

        // Reached only after every check passed, so Right always holds a non-null adapter that was
        // on at the time of the check.
        return new Right<>(bleAdapter);
    }

    /**
     * Returns a buffer over the bytes for one manufacturer id, or null for a null record or an id
     * not present. The buffer uses ByteBuffer's default big-endian order, unlike the little-endian
     * parsing in GattDevice.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static /*@Nullable*/ ByteBuffer getManufacturerBuffer(ScanRecord record, int manufacturerId) {
        if (record == null) {
            return null;
        }
        // we only care about 1 at a time
        SparseArray<byte[]> mfrData = record.getManufacturerSpecificData();

        // SparseArray keys are unique, so the first match is the only match.
        for (int i = 0; i < mfrData.size(); i++) {
            int foundId = mfrData.keyAt(i);
            if (foundId == manufacturerId) {
                byte[] toRead = mfrData.valueAt(i);
                // wrap does not copy, so the buffer reads the record's own array.
                return ByteBuffer.wrap(toRead);
            }
        }

        return null;
    }

    /**
     * Returns true if this device supports Bluetooth Low-Energy.
     */
    public static boolean isSupported(Context context) {
        // Reports only the hardware feature, not whether the adapter is present or switched on.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    /**
     * Starts no read. It returns whatever value the characteristic object holds at the time, for
     * example after GattConnection's read callback has run, and null if the UUIDs are not found.
     */
    public static /*@Nullable*/ byte[] getCharacteristicValue(BluetoothGatt gatt,
                                                 UUID serviceUUID,
                                                 UUID characteristicUUID) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return null;
        }

        return characteristic.getValue();
    }
}
