/*
 * Checks IBeaconParser on an advertisement built byte by byte and wrapped by
 * GattDevice.fromScanBytes into a BleDevice.Builder, with no scanning involved. A 21-byte frame
 * yields UUID, major, minor and tx power; a 20-byte frame is rejected.
 */
package com.hp.blediscover.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.hp.blediscover.BleDevice;
import com.hp.blediscover.parser.IBeaconParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class IBeaconAdvertisementTest {
    private static final byte[] UUID = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

    /** An advertisement: flags, then Apple (0x004C) manufacturer data carrying an iBeacon frame. */
    private static byte[] advertisement(int frameLength) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0x02, 0x01, 0x06 }, 0, 3);
        // The length counts the type byte, two company bytes and the two frame-header bytes ahead
        // of the frame: 26 for a frame of 0x15.
        out.write(1 + 2 + 2 + frameLength);
        out.write(0xFF);
        out.write(0x4C);
        out.write(0x00);
        out.write(0x02);
        out.write(frameLength);
        out.write(UUID, 0, 16);
        // Writes the first frameLength - 16 of the five trailing bytes: all five for 0x15, but
        // only major and minor for 0x14, which drops the tx power.
        out.write(new byte[] { 0x00, 0x07, 0x01, 0x2C, (byte) -59 }, 0, frameLength - 16);
        return out.toByteArray();
    }

    private static BleDevice.Builder scanned(byte[] record) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        return new BleDevice.Builder(GattDevice.fromScanBytes(device, -65, record));
    }

    @Test
    public void readsTheBeaconIdentityAndTxPowerFromAScannedAdvertisement() {
        BleDevice.Builder builder = scanned(advertisement(0x15));

        // parse returns true when it recognised the frame and filled the builder.
        assertTrue(new IBeaconParser().parse(null, builder));

        BleDevice device = builder.build();
        assertArrayEquals(UUID, (byte[]) device.get("ibeaconUuid"));
        assertEquals((short) 7, device.get("ibeaconMajor"));
        assertEquals((short) 300, device.get("ibeaconMinor"));
        assertEquals(Integer.valueOf(-59), device.getInt(BleDevice.TX_POWER));
    }

    @Test
    public void aFrameOfAnotherLengthIsNoBeacon() {
        assertFalse(new IBeaconParser().parse(null, scanned(advertisement(0x14))));
    }
}
