/*
 * Holds one advertisement from a BLE scan as a Parcelable value: the device, its RSSI, an
 * elapsed-realtime timestamp, service data keyed by UUID, and manufacturer data keyed by id. On
 * API 21+ it is built from a ScanResult. On the legacy path, fromScanBytes runs the raw
 * advertising bytes through ScanRecordParser. writeToParcel and the Parcel constructor must write
 * and read the fields in the same order, with the manufacturer SparseArray carried as a Map. The
 * hash is computed once at construction from the three scalar fields.
 */
package com.hp.blediscover.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;

import com.hp.blediscover.util.ByteUtils;
import com.hp.blediscover.util.HashUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * Parcelable snapshot of a scanned BLE device: the device, its RSSI, a timestamp and the
 * advertised service and manufacturer data.
 */
public class GattDevice implements Parcelable {

    private final BluetoothDevice device;
    private final int rssi;
    /**
     * Every advertised service UUID is a key. Services advertised without data map to EMPTY_BYTES
     * rather than being left out.
     */
    private final Map<ParcelUuid, byte[]> serviceData;
    private final SparseArray<byte[]> manufacturerData;
    /**
     * Elapsed-realtime nanoseconds, taken from the ScanResult or from SystemClock when
     * fromScanBytes runs.
     */
    private final long timestampNanos;

    // cached hashcode
    private final transient int hash;


    /**
     * One shared zero-length array marks "advertised, no data". Every such map value is this same
     * instance.
     */
    private static byte[] EMPTY_BYTES = new byte[0];


    private GattDevice(BluetoothDevice device, int rssi, long timestampNanos,
                       Map<ParcelUuid, byte[]> serviceData, SparseArray<byte[]> manufacturerData) {
        this.device = device;
        this.rssi = rssi;
        this.timestampNanos = timestampNanos;
        this.serviceData = serviceData;
        this.manufacturerData = manufacturerData;
        // Only device, rssi and timestamp feed the hash. equals compares these and the two maps as
        // well, so equal objects still get equal hashes.
        this.hash = HashUtil.hash(this.device, this.rssi, this.timestampNanos);
    }

    /**
     * @param result The results from our scan to wrap.
     */
    @TargetApi(21)
    GattDevice(ScanResult result) {
        this(result.getDevice(), result.getRssi(), result.getTimestampNanos(),
                extractServiceData(result), extractManufacturerData(result));
    }

    public GattDevice(Parcel source) {
        // Read order must match writeToParcel: device, rssi, timestamp, service map, manufacturer
        // map.
        this(source.readParcelable(BluetoothDevice.class.getClassLoader()),
                source.readInt(),
                source.readLong(),
                readServiceData(source),
                readManufacturerData(source));
    }

    /**
     * The timestamp is taken when this runs. GattCallback calls it inside a runnable posted to the
     * main thread, so it marks delivery time rather than the platform's receive time.
     */
    static GattDevice fromScanBytes(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ScanRecordParser parser = new ScanRecordParser(scanRecord);
        return new GattDevice(device, rssi, SystemClock.elapsedRealtimeNanos(),
                parser.serviceData, parser.manufacturerData);
    }

    /**
     * Get all the services from the service record, as UUIDs. If there is no payload, the map will
     * contain the key with an empty array as value.
     */
    @TargetApi(21)
    private static Map<ParcelUuid, byte[]> extractServiceData(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        // A record-less result gives an immutable empty map. The other paths give a HashMap.
        if (scanRecord == null) {
            return Collections.emptyMap();
        }

        List<ParcelUuid> uuids = scanRecord.getServiceUuids();
        Map<ParcelUuid, byte[]> uuidMap = new HashMap<>();
        // the record has no UUID list when the device advertises no services
        if (uuids != null) {
            for (ParcelUuid uuid : uuids) {
                if (scanRecord.getServiceData().containsKey(uuid)) {
                    uuidMap.put(uuid, scanRecord.getServiceData().get(uuid));
                } else {
                    uuidMap.put(uuid, EMPTY_BYTES);
                }
            }
        }

        return uuidMap;
    }

    private static Map<ParcelUuid, byte[]> readServiceData(Parcel in) {
        HashMap<ParcelUuid, byte[]> parcelUuidHashMap = new HashMap<>();
        in.readMap(parcelUuidHashMap, ParcelUuid.class.getClassLoader());
        return parcelUuidHashMap;
    }

    @TargetApi(21)
    private static SparseArray<byte[]> extractManufacturerData(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        SparseArray<byte[]> mfrData;
        // Never returns null. A missing record or missing data becomes an empty SparseArray, so
        // getManufacturerData and formatManufacturerData need no null checks.
        if (scanRecord == null) {
            mfrData = new SparseArray<>();
        } else {
            SparseArray<byte[]> fromDevice = scanRecord.getManufacturerSpecificData();
            if (fromDevice == null) {
                mfrData = new SparseArray<>();
            } else {
                mfrData = fromDevice;
            }
        }
        return mfrData;
    }

    private static SparseArray<byte[]> readManufacturerData(Parcel in) {
        SparseArray<byte[]> array = new SparseArray<>();
        // manufacturer data is parcelled as a map keyed by manufacturer id
        Map<Integer, byte[]> manufactureMap = new HashMap<>();
        // Reverses writeToParcel, which stores the SparseArray as a Map<Integer, byte[]> because
        // Parcel has writeMap but no SparseArray-of-arrays writer.
        in.readMap(manufactureMap, byte[].class.getClassLoader());
        for (Map.Entry<Integer, byte[]> entry : manufactureMap.entrySet()) {
            array.put(entry.getKey(), entry.getValue());
        }
        return array;
    }

    private static String formatManufacturerData(SparseArray<byte[]> mfrData) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < mfrData.size(); i++) {
            // Entries are joined with ", " inside brackets, each as 0x, the formatted id, a colon
            // and the hex payload.
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("0x");
            sb.append(ByteUtils.formatByte(mfrData.keyAt(i)));
            sb.append(":");
            sb.append(ByteUtils.toHex(mfrData.valueAt(i)));
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * @return the RSSI value.
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * Get manufacturer data.
     * @param manufacturerId The ID of interest, 0x123f for example.
     * @return The data or null if not found.
     */
    public byte[] getManufacturerData(int manufacturerId) {
        // SparseArray.get gives null for an absent id.
        return manufacturerData.get(manufacturerId);
    }


    /**
     * Get a service's data from the scan.
     * @param serviceUuid The UUID of interest.
     * @return The data, an empty array if the service had none, or null if not found.
     */
    public byte[] getServiceData(ParcelUuid serviceUuid) {
        return serviceData.get(serviceUuid);
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.device;
    }

    /**
     * All the advertised services, including those without data.
     *
     * @return the UUIDs.
     */
    public Set<ParcelUuid> getServiceUuids() {
        return serviceData.keySet();
    }

    /**
     * Get an elapsed nanos timestamp.
     * @return The value.
     */
    public long getTimestampNanos() {
        return timestampNanos;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GattDevice)) {
            return false;
        }
        GattDevice that = (GattDevice) o;
        return HashUtil.equal(this.device, that.device) &&
                HashUtil.equal(this.rssi, that.rssi) &&
                HashUtil.equal(this.timestampNanos, that.timestampNanos) &&
                HashUtil.equal(this.manufacturerData, that.manufacturerData) &&
                HashUtil.equal(this.serviceData, that.serviceData);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        // Age in milliseconds, measured on the same elapsed-realtime clock as the timestamp. For
        // example, a difference of 2,500,000,000 ns prints age=2500.
        long elapsedMillis = (SystemClock.elapsedRealtimeNanos() - this.timestampNanos) / 1000000;
        return "GattDevice(" +
                "bt=" + device +
                " name=" + device.getName() +
                " rssi=" + rssi +
                " age=" + elapsedMillis +
                " svcs=" + serviceData.keySet() +
                " mfr=" + formatManufacturerData(manufacturerData) +
                ")";
    }

    /**
     * @param dest The destination parcel to receive the write
     * @param flags Flags for this object
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, flags);
        dest.writeInt(this.rssi);
        dest.writeLong(this.timestampNanos);
        dest.writeMap(this.serviceData);
        // The SparseArray is copied into a map keyed by manufacturer id, which
        // readManufacturerData turns back into a SparseArray.
        Map<Integer, byte[]> manufacturerMap = new HashMap<>();
        for (int i = 0; i < manufacturerData.size(); i++) {
            manufacturerMap.put(manufacturerData.keyAt(i), manufacturerData.valueAt(i));
        }
        dest.writeMap(manufacturerMap);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<GattDevice> CREATOR = new Parcelable.Creator<GattDevice>() {

        @Override
        public GattDevice createFromParcel(Parcel in) {
            return new GattDevice(in);
        }

        @Override
        public GattDevice[] newArray(int size) {
            return new GattDevice[size];
        }
    };


    /**
     * Legacy-path parser for raw advertising bytes, filling the same two collections that
     * extractServiceData and extractManufacturerData build on API 21+.
     */
    private static class ScanRecordParser {
        final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
        final SparseArray<byte[]> manufacturerData = new SparseArray<>();

        ScanRecordParser(byte[] input) {
            ByteBuffer raw = ByteBuffer.wrap(input);
            // Multi-byte fields in advertising data are little-endian. For example, bytes 34 12
            // read as the short 0x1234.
            raw.order(ByteOrder.LITTLE_ENDIAN);

            try {
                // Any exception, such as a length byte that claims more bytes than remain, is
                // logged. Whatever was parsed before it is kept.
                parseRecords(raw);
            } catch (Exception e) {
                Timber.e(e, "Failure while parsing input %s", ByteUtils.toHex(input));
            }
        }

        private void addDefaultServiceUuid(long mostSig, long leastSig) {
            ParcelUuid uuid = new ParcelUuid(new UUID(mostSig, leastSig));
            // Never overwrites an entry, so data stored by a service-data field is not replaced
            // with EMPTY_BYTES by a later UUID list.
            if (!serviceData.containsKey(uuid)) {
                serviceData.put(uuid, EMPTY_BYTES);
            }
        }

        private void addServiceUuidWithData(long mostSig, long leastSig, ByteBuffer buf, int maxLength) {
            ParcelUuid uuid = new ParcelUuid(new UUID(mostSig, leastSig));
            // Takes exactly maxLength bytes. If fewer remain, get throws and the constructor's
            // catch ends parsing.
            byte[] data = new byte[maxLength];
            buf.get(data);
            serviceData.put(uuid, data);
        }

        /**
         * Walks the advertising structures. Short UUIDs are expanded with the Bluetooth base UUID
         * 00000000-0000-1000-8000-00805f9b34fb (0x1000 / 0x800000805f9b34fb).
         */
        private void parseRecords(ByteBuffer raw) {
            while (raw.remaining() > 0) {
                // Each structure is a length byte, then a type byte, then length minus one payload
                // bytes. A zero length means padding or the end of the record.
                int fieldLen = raw.get() & 0xff;
                if (fieldLen == 0) {
                    // we're done
                    break;
                }
                int type = raw.get() & 0xff;
                // Example: 03 03 34 12 has length 3 and type 0x03, leaving fieldLen 2 for one
                // UUID.
                fieldLen--; // we've already eaten the type

                switch (type) {
                    // incomplete / complete list of 16-bit service UUIDs
                    case 0x02:
                    case 0x03: {
                        while (fieldLen >= 2) {
                            // for some godforsaken reason this is upper DWORD, not lower
                            long mostSignificant = 0x1000L |
                                    ((long) (raw.getShort() & 0xffff)) << 32;
                            addDefaultServiceUuid(mostSignificant, 0x800000805F9B34FBL);
                            // An odd remainder, such as one extra byte, is left for the skip at
                            // the bottom of the loop.
                            fieldLen -= 2;
                        }
                    }
                    break;
                    // 16-bit service data
                    case 0x16:
                        if (fieldLen >= 2) {
                            long mostSignificant = 0x1000L |
                                    (((long) (raw.getShort() & 0xffff)) << 32);
                            addServiceUuidWithData(mostSignificant, 0x800000805F9B34FBL,
                                    raw, fieldLen - 2);
                            fieldLen = 0;
                        }
                        break;
                    // incomplete / complete list of 32-bit service UUIDs
                    case 0x04:
                    case 0x05:
                        while (fieldLen >= 4) {
                            // for some godforsaken reason this is upper DWORD, not lower
                            long mostSignificant = 0x1000L |
                                    (((long) raw.getInt()) << 32);
                            addDefaultServiceUuid(mostSignificant, 0x800000805F9B34FBL);
                            fieldLen -= 4;
                        }
                        break;
                    // 32-bit service data
                    case 0x20:
                        if (fieldLen >= 4) {
                            long mostSignificant = 0x1000L | (((long) raw.getInt()) << 32);
                            addServiceUuidWithData(mostSignificant, 0x800000805F9B34FBL,
                                    raw, fieldLen - 4);
                            fieldLen = 0;
                        }
                        break;
                    // incomplete / complete list of 128-bit service UUIDs
                    case 0x06:
                    case 0x07:
                        while (fieldLen >= 16) {
                            // 128-bit UUIDs arrive least-significant half first in little-endian
                            // order, so the low long is read before the high one.
                            long leastSig = raw.getLong();
                            long mostSig = raw.getLong();
                            addDefaultServiceUuid(mostSig, leastSig);
                            fieldLen -= 16;
                        }
                        break;
                    // 128-bit service data
                    case 0x21:
                        if (fieldLen >= 16) {
                            long leastSig = raw.getLong();
                            long mostSig = raw.getLong();
                            addServiceUuidWithData(mostSig, leastSig, raw, fieldLen - 16);
                            // With fieldLen set to 0, the manufacturer block below does nothing
                            // after a complete 128-bit service-data field.
                            fieldLen = 0;
                        }
                        // falls through
                    // manufacturer specific data
                    case 0xff:
                        // okay, this is a special case, we have a miniheader here
                        if (fieldLen >= 2) {
                            // The first two payload bytes are the manufacturer id as an unsigned
                            // little-endian short, and the rest is its data. A repeated id
                            // replaces the earlier entry.
                            int manufacturerId = raw.getShort() & 0xffff;
                            byte[] scanData = new byte[fieldLen - 2];
                            raw.get(scanData);
                            fieldLen = 0;
                            manufacturerData.put(manufacturerId, scanData);
                        }
                        break;
                }

                // Skips unread payload bytes, from unknown types or leftovers, so the next
                // iteration starts on a length byte.
                if (fieldLen > 0) {
                    raw.get(new byte[fieldLen]);
                    fieldLen = 0;
                }
            }
        }

        @Override
        public String toString() {
            return "mfr=" +formatManufacturerData(manufacturerData) +
                    ", svcs=" + serviceData.keySet();
        }
    }
}
