/*
 * The argument is annotated non-null, so implementations may read its fields without checks,
 * though getMacAddress can still return null.
 */
package com.hp.eprint.ble.data;

import android.support.annotation.NonNull;

/**
 * Decides whether a BLE scan result belongs to a given printer.
 */
public interface BleServiceFilter {
    boolean isProperBleService(@NonNull BleInformation bleInformation);
}
