/*
 * Recognises beacon frames in manufacturer data under id 0x4c: type 0x02, length 0x15, then a
 * 16-byte UUID, a 2-byte major, a 2-byte minor and a tx power byte (16+2+2+1 = 21). On a match it
 * stores these on the builder and returns true; otherwise it returns false and stores nothing.
 */
package com.hp.blediscover.parser;

import com.hp.blediscover.BleDevice;
import com.hp.blediscover.DataParser;
import com.hp.blediscover.gatt.GattCallback;

import java.nio.ByteBuffer;

public class IBeaconParser extends DataParser {
    private static final String UUID_KEY = "ibeaconUuid";
    private static final String MAJOR_KEY = "ibeaconMajor";
    private static final String MINOR_KEY = "ibeaconMinor";
    private static final int IBEACON_MANUFACTURER_ID = 0x4c;

    @Override
    public boolean parse(GattCallback<BleDevice.Builder> callback, BleDevice.Builder builder) {
        boolean handled = false;
        byte[] manufacturerData = builder.getManufacturerData(IBEACON_MANUFACTURER_ID);
        if (manufacturerData != null) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(manufacturerData);
            // Check the type byte and the length of the remaining data
            if (byteBuffer.remaining() >= 2) {
                // get() advances the position, so the next get reads the length byte.
                if (byteBuffer.get() == 0x2) {
                    byte len = byteBuffer.get();
                    // The remaining bytes must equal exactly 21; longer or shorter data is
                    // rejected.
                    if (len == 0x15 && byteBuffer.remaining() == len) {
                        byte[] uuidBytes = new byte[16];
                        byteBuffer.get(uuidBytes, 0, 16);
                        // ByteBuffer defaults to big-endian, and getShort is signed, so a major or
                        // minor above 32767 is stored as a negative value.
                        builder
                                .putByteArray(UUID_KEY, uuidBytes)
                                .putShort(MAJOR_KEY, byteBuffer.getShort())
                                .putShort(MINOR_KEY, byteBuffer.getShort())
                                .withTxPower(byteBuffer.get());
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }
}
