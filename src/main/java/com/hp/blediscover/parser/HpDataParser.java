/*
 * Extracts device details from advertising packets and then from GATT characteristics. parse runs
 * first: when manufacturer data under id 0x65 is present, it takes the tx power, decodes the
 * secondary service's service data, and asks the callback for a query. onServices then queues
 * characteristic reads, skipping the mdnsId, ipv4 and wifiDirectMac reads when advertising already
 * supplied those values. readCharacteristics takes the read values from the gatt object,
 * preferring the primary service and falling back to the secondary one, and stores them as strings
 * or bytes on the device builder.
 */
package com.hp.blediscover.parser;

import android.bluetooth.BluetoothGatt;
import android.os.ParcelUuid;

import com.hp.blediscover.BleDevice;
import com.hp.blediscover.DataParser;
import com.hp.blediscover.gatt.BleSupport;
import com.hp.blediscover.gatt.GattCallback;
import com.hp.blediscover.gatt.GattConnection;
import com.hp.blediscover.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import logging.log.Logger;

/**
 * Parses advertising packets to find HP-specific data.
 */
@SuppressWarnings("unused")
public class HpDataParser extends DataParser {

    /**
     * Set only when the advertised tx power is nonzero, so its absence means the fallback power
     * was used.
     */
    public static final String HP_TX_POWER_KEY = "hpTxPower";
    /**
     * Selects which manufacturer-specific data parse reads; no other id is checked.
     */
    private static final int HP_MANUFACTURER_ID = 0x65;
    public static final UUID SERVICE_UUID = UUID.fromString("33ca1fab-9430-4e76-ad61-52dac91a4301");
    public static final ParcelUuid SERVICE_PARCEL_UUID = new ParcelUuid(SERVICE_UUID);
    public static final UUID SECONDARY_SERVICE_UUID = UUID.fromString("0000fe78-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid SECONDARY_SERVICE_PARCEL_UUID = new ParcelUuid(SECONDARY_SERVICE_UUID);
    /**
     * getServiceUuids returns this array as is, without copying it.
     */
    private static final ParcelUuid[] SERVICE_UUIDS = {SERVICE_PARCEL_UUID, SECONDARY_SERVICE_PARCEL_UUID
    };

    /**
     * Each characteristic below is queued and read in both the primary and the secondary service.
     */
    static final UUID MDNS_ID_CHARACTERISTIC = UUID
            .fromString("58633f16-5cad-46bd-978d-fa0ad01a45ea");
    static final UUID WIFI_DIRECT_MAC_CHARACTERISTIC = UUID
            .fromString("380c09f8-9665-417a-bb2b-06cb6a76e784");
    static final UUID IPV4_CHARACTERISTIC = UUID.fromString("73fd8f50-626c-4f9b-a52e-b1d226efcf8d");
    static final UUID IPV6_CHARACTERISTIC = UUID.fromString("262040ed-6f79-41bb-b657-bff4cb49195a");
    static final UUID SPARE_CHARACTERISTIC = UUID.fromString("17d096e0-ea1f-11e5-9dbc-0002a5d5c51b");


    /**
     * Unlike the other characteristics, this one is queued and read only in the secondary service.
     */
    static final UUID WIFI_TLV_CHARACTERISTIC = UUID.fromString("8fe0b1c0-ea32-11e5-a4fc-0002a5d5c51b");
    /**
     * Applied in parse when the advertised tx power byte is zero.
     */
    private static final int FALLBACK_TX_POWER = -55;

    // TLV key for hashed SSID
    private static final int TLV_TYPE_SSID_HASH = 1;
    // TLV key for IPV4 address
    private static final int TLV_TYPE_IPV4 = 2;
    // TLV key for IPV6 address
    private static final int TLV_TYPE_IPV6 = 3;

    /**
     * Requires an exact length and at least one nonzero byte; null fails. Example: a 4-byte
     * all-zero address fails, and a 5-byte value fails a check for 4.
     */
    private static boolean isValid(byte[] serviceData, int i) {
        return serviceData != null
                && serviceData.length == i
                && !ByteUtils.isZero(serviceData);
    }

    private static String toIpString(byte[] ip) {
        String ipv4;
        try {
            InetAddress inetAddress = InetAddress.getByAddress(ip);
            ipv4 = inetAddress.toString().substring(1);
        } catch (UnknownHostException e) {
            // Fallback, should never be hit
            StringBuilder builder = new StringBuilder();
            final int min = 4;
            for (int j = 0; j < min && j < ip.length; j++) {
                if (builder.length() == 0) {
                    builder.append(".");
                }
                builder.append(ip[j]);
            }
            ipv4 = builder.toString();
        }
        return ipv4;
    }


    @SuppressWarnings("ConstantConditions")
    private static Map<Integer, byte[]> parseTlv(byte[] data) {
        // Decodes a sequence of type byte, length byte and payload entries into a map. Example:
        // bytes 01 02 AA BB give {1: [AA, BB]}.
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));

        Map<Integer, byte[]> results = new HashMap<>();
        try {
            // A type byte with no length byte after it makes readByte throw; the catch then
            // returns the entries parsed so far.
            while (dataInputStream.available() != 0) {
                final byte type = dataInputStream.readByte();

                //read 1 byte to get message len
                final byte len = dataInputStream.readByte();

                // The length byte is signed, so 0 and values from 0x80 upward skip the entry
                // without reading a payload, and the next byte is read as a new type.
                if (len <= 0) {
                    continue;
                }

                //read 'len' number of bytes starting at the read offset
                final byte[] message = new byte[len];
                // A payload shorter than its declared length ends parsing and drops that partial
                // entry.
                if (len != dataInputStream.read(message)) {
                    break;
                }

                // If a type repeats, the later entry overwrites the earlier one.
                results.put((int) type, message);
            }
        } catch (IOException e) {
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException e) {
            }
        }

        return results;
    }


    /**
     * The service data is laid out as a 16-byte id, a 4-byte IPv4 address and a 6-byte MAC, each
     * read only if the earlier fields fit. Example: 20 bytes yield mdnsId and ipv4 but no
     * wifiDirectMac. All-zero fields are skipped, so they store nothing.
     */
    public void parseServiceData(BleDevice.Builder device) {
        byte[] serviceData = device.getServiceData(SECONDARY_SERVICE_PARCEL_UUID);
        if (serviceData != null) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(serviceData);

            if (byteBuffer.remaining() >= 16) {
                // 16 bytes for the mDNS id
                byte[] deviceIdBytes = new byte[16];
                byteBuffer.get(deviceIdBytes);
                if (!ByteUtils.isZero(deviceIdBytes)) {
                    device.putString("mdnsId", ByteUtils.toUuid(deviceIdBytes).toString());
                }

                if (byteBuffer.remaining() >= 4) {
                    byte[] ipv4 = new byte[4];
                    byteBuffer.get(ipv4);
                    if (!ByteUtils.isZero(ipv4)) {
                        device.putString("ipv4", toIpString(ipv4));
                    }

                    if (byteBuffer.remaining() >= 6) {
                        byte[] mac = new byte[6];
                        byteBuffer.get(mac);
                        if (!ByteUtils.isZero(mac)) {
                            device.putString("wifiDirectMac", ByteUtils.toHex(mac, ":"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onServices(GattConnection connection, BluetoothGatt gatt, BleDevice.Builder device) {
        // The device name read is queued on every call, whatever the advertising supplied.
        Logger.log("onServices %s", gatt.getDevice().getAddress());

        // Pre-fetch these.

        // Device name
        connection.queueRead(BleSupport.DEVICE_NAME_SERVICE_UUID,
                BleSupport.DEVICE_NAME_CHARACTERISTIC_UUID);

        // IPv6 and WiFi TLV
        connection.queueRead(SERVICE_UUID, IPV6_CHARACTERISTIC);
        // Both services are queued because readCharacteristics tries each; the Wi-Fi TLV comes
        // only from the secondary service.
        connection.queueRead(SECONDARY_SERVICE_UUID, IPV6_CHARACTERISTIC);
        connection.queueRead(SECONDARY_SERVICE_UUID, WIFI_TLV_CHARACTERISTIC);

        // These reads are skipped when parseServiceData already stored the value;
        // readCharacteristics still looks them up but overwrites only when it finds a valid value.
        if (device.getExtras().getString("wifiDirectMac") == null) {
            connection.queueRead(SERVICE_UUID, WIFI_DIRECT_MAC_CHARACTERISTIC);
            connection.queueRead(SECONDARY_SERVICE_UUID,
                    WIFI_DIRECT_MAC_CHARACTERISTIC);
        }

        if (device.getExtras().getString("mdnsId") == null) {
            connection.queueRead(SERVICE_UUID, MDNS_ID_CHARACTERISTIC);
            connection.queueRead(SECONDARY_SERVICE_UUID, MDNS_ID_CHARACTERISTIC);
        }
        if (device.getExtras().getString("ipv4") == null) {
            connection.queueRead(SERVICE_UUID, IPV4_CHARACTERISTIC);
            connection.queueRead(SECONDARY_SERVICE_UUID, IPV4_CHARACTERISTIC);
        }
    }

    @Override
    public boolean parse(GattCallback<BleDevice.Builder> callback, BleDevice.Builder device) {
        boolean handled = false;
        // The result is true whenever manufacturer data exists, even if it is too short to give a
        // tx power.
        byte[] manufacturerData = device.getManufacturerData(HP_MANUFACTURER_ID);
        if (manufacturerData != null) {
            handled = true;
            ByteBuffer byteBuffer = ByteBuffer.wrap(manufacturerData);

            // At least 3 bytes are required, although only index 0 or 1 is read; absolute gets
            // leave the buffer position unchanged.
            if (byteBuffer.remaining() >= 3) {
                byte txPower;
                // The tx power is at index 1 when the data starts with the 0x01 flag, otherwise at index 0.
                if (byteBuffer.get(0) == 0x01) {
                    // Bytes are signed, so 0xC5 here gives a tx power of -59.
                    txPower = byteBuffer.get(1);

                } else {
                    txPower = byteBuffer.get(0);
                }

                // Zero means no power was advertised, so the fallback is applied and
                // HP_TX_POWER_KEY stays unset.
                if (txPower != 0) {
                    device.withTxPower(txPower);
                    device.putInt(HP_TX_POWER_KEY, txPower);
                } else {
                    // No tx power advertised, use a fallback value.
                    device.withTxPower(FALLBACK_TX_POWER);
                }
            }

            // Runs whether or not a tx power was found, filling mdnsId, ipv4 and wifiDirectMac
            // from advertising where possible.
            parseServiceData(device);

            // Regardless, ask for more information.
            callback.requestQuery(device, this);
        }
        return handled;
    }

    @Override
    public ParcelUuid[] getServiceUuids() {
        return SERVICE_UUIDS;
    }

    @Override
    public void readCharacteristics(GattConnection connection, BluetoothGatt gatt, BleDevice.Builder device) {
        byte[] deviceNameBytes = BleSupport.getCharacteristicValue(gatt, BleSupport.DEVICE_NAME_SERVICE_UUID, BleSupport.DEVICE_NAME_CHARACTERISTIC_UUID);

        if (deviceNameBytes != null) {
            // trim removes leading and trailing characters at or below a space, which includes NUL
            // padding.
            String deviceName = new String(deviceNameBytes, Charset.forName("UTF-8")).trim();

            device.putString("deviceName", deviceName);
        }

        // Grab the characteristics.
        byte[] mdnsBytes = BleSupport.getCharacteristicValue(gatt, SERVICE_UUID, MDNS_ID_CHARACTERISTIC);
        // Falls back only when the primary lookup returns null; a primary value that fails isValid
        // doesn't trigger the secondary lookup.
        if (mdnsBytes == null) {
            // Fall back to the secondary service
            mdnsBytes = BleSupport
                    .getCharacteristicValue(gatt, SECONDARY_SERVICE_UUID, MDNS_ID_CHARACTERISTIC);
        }


        // The id must be exactly 16 non-zero bytes to be stored.
        if (isValid(mdnsBytes, 16)) {

            device.putString("mdnsId", ByteUtils.toUuid(mdnsBytes).toString());
        }

        byte[] wifiDirect = BleSupport
                .getCharacteristicValue(gatt, SERVICE_UUID, WIFI_DIRECT_MAC_CHARACTERISTIC);
        if (wifiDirect == null) {
            // Fall back to the secondary service
            wifiDirect = BleSupport
                    .getCharacteristicValue(gatt, SECONDARY_SERVICE_UUID, WIFI_DIRECT_MAC_CHARACTERISTIC);
        }

        // Six bytes are stored as colon-separated hex, the same format parseServiceData uses.
        if (isValid(wifiDirect, 6)) {
            device.putString("wifiDirectMac", ByteUtils.toHex(wifiDirect, ":"));
        }

        byte[] ipv4Bytes = BleSupport.getCharacteristicValue(gatt, SERVICE_UUID, IPV4_CHARACTERISTIC);
        if (ipv4Bytes == null) {
            // Fall back to the secondary service
            ipv4Bytes = BleSupport.getCharacteristicValue(gatt, SECONDARY_SERVICE_UUID, IPV4_CHARACTERISTIC);
        }

        if (isValid(ipv4Bytes, 4)) {
            device.putString("ipv4", toIpString(ipv4Bytes));
        }

        byte[] ipv6Bytes = BleSupport.getCharacteristicValue(gatt, SERVICE_UUID, IPV6_CHARACTERISTIC);
        if (ipv6Bytes == null) {
            // Fall back to the secondary service
            ipv6Bytes = BleSupport.getCharacteristicValue(gatt, SECONDARY_SERVICE_UUID, IPV6_CHARACTERISTIC);
        }
        // Length 16 is required here, the size of an IPv6 address.
        if (isValid(ipv6Bytes, 16)) {
            device.putString("ipv6", toIpString(ipv6Bytes));
        }

        // Each TLV field is stored under its own key, separate from the plain characteristic
        // fields above.
        byte[] wifiTlv = BleSupport.getCharacteristicValue(gatt, SECONDARY_SERVICE_UUID, WIFI_TLV_CHARACTERISTIC);
        if (wifiTlv != null) {
            Map<Integer, byte[]> tlv = parseTlv(wifiTlv);

            byte[] hashedSsid = tlv.get(TLV_TYPE_SSID_HASH);
            // The SSID hash is accepted at any nonzero length and stored as raw bytes, unlike the
            // address fields.
            if (hashedSsid != null && hashedSsid.length > 0) {
                device.putByteArray("wifiSsidHash", hashedSsid);
            }

            byte[] byteIpv4 = tlv.get(TLV_TYPE_IPV4);
            // TLV addresses get the same exact-length and nonzero checks as the characteristic
            // addresses.
            if (isValid(byteIpv4, 4)) {
                String ipv4 = toIpString(byteIpv4);

                device.putString("wifiIpv4", ipv4);
            }

            byte[] byteIpv6 = tlv.get(TLV_TYPE_IPV6);
            if (isValid(byteIpv6, 16)) {
                device.putString("wifiIpv6", toIpString(byteIpv6));
            }
        }
    }
}
