package com.hp.blediscover;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.hp.blediscover.gatt.GattDevice;
import com.hp.blediscover.util.HashUtil;

import java.util.Collections;
import java.util.Set;

/**
 * A value type representing a BLE device and any associated metadata obtained for it.
 * <p>
 * The GattDevice and BluetoothDevice are accessible via {@link #getGatt()} and {@link #getBluetoothDevice()}.
 * Metadata is accessible via {@link #getString(String)}, {@link #getInt(String)}, {@link #get(String)}
 * and {@link #getKeys()}, using the keys defined in this class or any other keys added by a parser.
 * <p>
 * This class is immutable. To add new values, use the associated {@link Builder} class.
 */
@SuppressWarnings("WeakerAccess")
public class BleDevice implements Parcelable {
    /** Number, the Tx power of the device, should it provide one. */
    public static final String TX_POWER = "txPower";

    /** The mDNS id of the device. */
    public static final String MDNS_ID = "mdnsId";

    /** The Wi-Fi Direct MAC address of the device. */
    public static final String WIFI_DIRECT_MAC = "wifiDirectMac";

    /** The device name. */
    public static final String DEVICE_NAME = "deviceName";

    /** Boolean, flag indicating whether the estimated distance is within the near range. */
    public static final String NEAR = "near";

    /** Double, estimated distance from the device to us. */
    public static final String DISTANCE = "distance";

    /** The IPv4 address of the device. */
    public static final String IPV4 = "ipv4";

    /** The IPv6 address of the device. */
    public static final String IPV6 = "ipv6";

    /** Hash of the SSID of the network the device is connected to. */
    public static final String WIFI_SSID_HASH = "wifiSsidHash";

    /** The IPv4 address of the device on its Wi-Fi network. */
    public static final String WIFI_IPV4 = "wifiIpv4";

    /** The IPv6 address of the device on its Wi-Fi network. */
    public static final String WIFI_IPV6 = "wifiIpv6";

    /**
     * Builds {@link BleDevice} instances from aggregated data.
     */
    public static class Builder {
        private final BleDevice device;

        public Builder(Builder other) {
            this(other.device);
        }

        public Builder(BleDevice initial) {
            // The extras bundle is copied so later builder writes never reach the source device;
            // the GattDevice itself is shared, not copied.
            this.device = new BleDevice(initial.gatt, new Bundle(initial.extras));
        }

        public Builder(GattDevice gatt) {
            this.device = new BleDevice(gatt, new Bundle());
        }

        /** Sets the estimated distance to the device */
        public Builder withDistance(double distance) {
            device.extras.putDouble(DISTANCE, distance);
            return this;
        }

        /** Sets the Tx power of the device. */
        public Builder withTxPower(int txPower) {
            device.extras.putInt(TX_POWER, txPower);
            return this;
        }

        /** adds fields from a bundle */
        public Builder withExtras(Bundle extras) {
            device.extras.putAll(extras);
            return this;
        }

        /** adds fields from another builder */
        public Builder mergeFrom(Builder another) {
            return mergeFromDevice(another.device);
        }

        /** adds fields from another device */
        public Builder mergeFromDevice(BleDevice another) {
            return withExtras(another.extras);
        }

        /** put in a value into this builder */
        public Builder putInt(String name, int value) {
            device.extras.putInt(name, value);
            return this;
        }

        public Builder putString(String name, String value) {
            device.extras.putString(name, value);
            return this;
        }

        public Builder putShort(String name, short value) {
            device.extras.putShort(name, value);
            return this;
        }

        public Builder putByteArray(String name, byte[] value) {
            device.extras.putByteArray(name, value);
            return this;
        }

        /** Sets whether the device is near; false removes the flag. */
        public Builder setNear(boolean isNear) {
            // Storing only true keeps a far device equal to one that never had the flag, so
            // toggling to false does not make a spurious change.
            if (isNear) {
                device.extras.putBoolean(NEAR, isNear);
            } else {
                device.extras.remove(NEAR);
            }
            return this;
        }

        /** get the set of service UUIDs associated with this device */
        public Set<ParcelUuid> getServiceUuids() {
            return device.getGatt().getServiceUuids();
        }

        /** get the data associated with a specific service UUID, if any */
        public byte[] getServiceData(ParcelUuid id) {
            return device.getGatt().getServiceData(id);
        }

        /** Returns the representative BluetoothDevice for this device. */
        public BluetoothDevice getBluetoothDevice() {
            return device.getBluetoothDevice();
        }

        /** Returns the data associated with a given manufacturer code, if any. */
        @SuppressWarnings("unused")
        public byte[] getManufacturerData(int id) {
            return device.getGatt().getManufacturerData(id);
        }

        /** Returns the extras of the device being built. */
        public Bundle getExtras() {
            // This is the live bundle of the device being built, so writes through it change what
            // the next build() produces.
            return device.extras;
        }

        /** Constructs a new BleDevice instance with data contained in this builder */
        public BleDevice build() {
            // Building copies this builder's device, so the returned instance stays fixed while
            // this builder keeps changing; reusing device directly would let later puts alter a
            // built value and leave its cached hash stale.
            return new Builder(this).device;
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj
                || (obj instanceof Builder && this.device.equals(((Builder) obj).device));
        }

        @Override
        public int hashCode() {
            // Hashes the device object itself, whose hash was fixed when this builder was created
            // and does not follow later puts; a builder is therefore unsuitable as a map key once
            // modified.
            return HashUtil.hash(device);
        }

        @Override
        public String toString() {
            // Calls build(), so each toString copies the extras bundle.
            return "BleDevice.Builder(" + build() + ")";
        }
    }

    // Note that device should contain no fields that do not participate in
    // value equality/modification detection, excluding hash and other deducible
    // cached values that present zero risk of double queueing of device updates.
    //
    // For clarity, concrete fields come first, then the extras bundle
    // grouped by keys, and lastly calculable/cached fields that could be
    // considered optional.
    //
    // Under no circumstances add fields anywhere else, else suppression
    // of duplicate updates will not occur.

    private final GattDevice gatt;
    /**
     * Value equality and the cached hash cover gatt and extras only; a new field must join both or
     * duplicate updates stop being suppressed.
     */
    private final Bundle extras;

    // sometimes we put this in a map/set so we will cache this hash code
    private transient final int hash;

    /**
     * Reads gatt then extras, in the same order writeToParcel writes them.
     */
    protected BleDevice(Parcel in) {
        this((GattDevice) in.readParcelable(GattDevice.class.getClassLoader()),
                in.readBundle(Bundle.class.getClass().getClassLoader()));
    }

    BleDevice(GattDevice gatt, Bundle extras) {
        this.gatt = gatt;
        this.extras = extras;
        // intentionally exclude fields not associated with value equality
        this.hash = HashUtil.hash(this.gatt, this.extras);
    }

    public BluetoothDevice getBluetoothDevice() {
        return gatt.getBluetoothDevice();
    }

    public Integer getInt(String key) {
        // Returns null for an absent key, so callers can tell a missing value from a stored zero.
        return extras.containsKey(key) ? extras.getInt(key) : null;
    }

    public String getString(String key) {
        return extras.getString(key);
    }

    public boolean isNear() {
        // An absent flag reads as false, matching setNear removing the key for false.
        return extras.getBoolean(NEAR);
    }

    public Double getDistance() {
        // An absent distance reads as 0.0 rather than null, which isInRange treats as out of
        // range.
        return extras.getDouble(DISTANCE);
    }

    /** general key/value handler for client parser data */
    public Object get(String key) {
        return extras.get(key);
    }

    public Set<String> getKeys() {
        // Read-only view of the key set, so callers cannot remove keys through it.
        return Collections.unmodifiableSet(extras.keySet());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public GattDevice getGatt() {
        return gatt;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj
                || (obj instanceof BleDevice
                && HashUtil.equal(this.gatt, ((BleDevice) obj).gatt)
                && HashUtil.equal(this.extras, ((BleDevice) obj).extras)
        );
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "BleDevice(" + "gatt=" + gatt + ", extras=" + extras + ')';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(gatt, flags);
        dest.writeBundle(extras);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
