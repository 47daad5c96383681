/*
 * Tests of BLE discovery from DiscoveryClient through BleDiscoveryService. A helper grants the
 * scan permissions, turns the shadow adapter on and registers the service's binder, so the
 * client's bind reaches one created instance. The shadow scanner then hands queued scan results,
 * built from raw advertisement bytes, to whatever scan the service starts. The client receives
 * device lists and errors through its Listener on the main looper. The tests check parsed fields
 * and distance, a restart after a failed scan, and the distance filter.
 */
package com.hp.blediscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.hp.blediscover.parser.IBeaconParser;
import com.hp.blediscover.parser.ServiceDataParser;
import com.hp.blediscover.util.Clock;
import com.hp.blediscover.util.TimedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleDiscoveryServiceTest {
    /**
     * Fixed addresses let device() pick each entry out of a report.
     */
    private static final String HP_PRINTER = "00:11:22:33:44:55";
    private static final String BEACON = "00:11:22:33:44:66";

    /**
     * ByteArrayOutputStream.write(int) keeps only the low eight bits, so negative values are
     * passed masked, as -59 & 0xFF gives 197.
     */
    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    /** An HP printer's advertisement: its service (0xFE78) with mDNS id, IPv4 and Wi-Fi Direct MAC, and HP (0x0065) manufacturer data with its tx power. */
    private static byte[] hpAdvertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 0x02, 0x01, 0x06);
        write(out, 0x03, 0x03, 0x78, 0xFE);
        write(out, 1 + 2 + 26, 0x16, 0x78, 0xFE);
        for (int i = 1; i <= 16; i++) {
            out.write(i);
        }
        write(out, 10, 0, 0, 7);
        write(out, 0xAA, 0xBB, 0xCC, 0x00, 0x11, 0x22);
        write(out, 0x06, 0xFF, 0x65, 0x00, 0x01, -59 & 0xFF, 0x00);
        return out.toByteArray();
    }

    /** An iBeacon: Apple (0x004C) manufacturer data, frame 0x02 0x15, UUID, major 7, minor 300, tx power -59. */
    private static byte[] beaconAdvertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 0x02, 0x01, 0x06);
        write(out, 0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15);
        for (int i = 1; i <= 16; i++) {
            out.write(i);
        }
        write(out, 0x00, 0x07, 0x01, 0x2C, -59 & 0xFF);
        return out.toByteArray();
    }

    /**
     * The record is parsed from the raw bytes, as the platform would do, and stamped with the
     * current elapsed time.
     */
    private static ScanResult scanned(BluetoothAdapter adapter, String address, byte[] advertisement, int rssi) {
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /**
     * A linear search by address that returns null when the device is absent, so assertNotNull
     * reports a missing device.
     */
    private static BleDevice device(List<BleDevice> devices, String address) {
        for (BleDevice device : devices) {
            if (address.equals(device.getBluetoothDevice().getAddress())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Bluetooth LE on, with the permissions to scan, and the system binding clients to the
     * service, as for the printer list's BLE discovery.
     */
    private static BluetoothAdapter bluetoothOnWithTheServiceBound(Application app) {
        // The location and the newer Bluetooth permissions are granted together, so scanning is
        // allowed whichever set the SDK level checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        // The service is created once and its binder is registered for its component, so the
        // client's bindService gets this instance's binder.
        ServiceController<BleDiscoveryService> service = Robolectric.buildService(BleDiscoveryService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleDiscoveryService.class),
                service.get().onBind(new Intent(app, BleDiscoveryService.class)));
        return adapter;
    }

    @Test
    public void reportsTheHpPrinterAndBeaconItScansWithTheirDataAndDistance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = bluetoothOnWithTheServiceBound(app);

        // the devices advertising around: the scanner reports them once a scan starts
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(scanned(adapter, HP_PRINTER, hpAdvertisement(), -59));
        scanner.addScanResult(scanned(adapter, BEACON, beaconAdvertisement(), -80));

        DiscoveryClient client = new DiscoveryClient(app);
        // Both parsers are added so each kind of advertisement yields its own fields. The 100
        // update period lets several reports arrive during the wait below.
        client.setOptions(new DiscoverySettings.Builder()
                .addParser(new ServiceDataParser())
                .addParser(new IBeaconParser())
                .setUpdatePeriod(100)
                .build());
        final List<List<BleDevice>> reports = new ArrayList<>();
        final List<BleError> errors = new ArrayList<>();
        client.startDiscovery(new DiscoveryClient.Listener() {
            @Override
            public void onDevicesFound(List<BleDevice> devices) {
                reports.add(devices);
            }

            @Override
            public void onErrors(List<BleError> found) {
                errors.addAll(found);
            }
        });
        // Twenty rounds of 20 ms sleep give background work about 400 ms, and each round idles the
        // main looper so posted reports reach the listener.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(client.isDiscovering());
        assertTrue(errors.isEmpty());
        // One registered callback means exactly one scan is running.
        assertEquals(1, scanner.getScanCallbacks().size());
        List<BleDevice> last = reports.get(reports.size() - 1);
        BleDevice printer = device(last, HP_PRINTER);
        assertNotNull(printer);
        assertEquals("01020304-0506-0708-090a-0b0c0d0e0f10", printer.getString("mdnsId"));
        assertEquals("10.0.0.7", printer.getString("ipv4"));
        assertEquals(Integer.valueOf(-59), printer.getInt(BleDevice.TX_POWER));
        // signal at its tx power: about one metre, 3.28 feet, and near
        assertEquals(3.28, printer.getDistance(), 0.01);
        assertTrue(printer.isNear());

        BleDevice beacon = device(last, BEACON);
        assertNotNull(beacon);
        assertEquals((short) 300, beacon.get("ibeaconMinor"));
        // The beacon's -80 signal is weaker than its -59 tx power, so its distance comes out above
        // 5, against 3.28 for the printer, and it is not near.
        assertTrue(beacon.getDistance() > 5.0);
        assertEquals(false, beacon.isNear());

        client.close();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the client stops the scan, leaving no callback registered.
        assertEquals(0, scanner.getScanCallbacks().size());
    }

    @Test
    public void aScanThePlatformFailsIsReportedAndStartsAgainWhenBluetoothComesOn() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = bluetoothOnWithTheServiceBound(app);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        final List<BleError> errors = new ArrayList<>();
        new DiscoveryClient(app).startDiscovery(new DiscoveryClient.Listener() {
            @Override
            public void onDevicesFound(List<BleDevice> devices) {
            }

            @Override
            public void onErrors(List<BleError> found) {
                errors.addAll(found);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // The only scan is failed, and the listener receives exactly one SCAN_FAILED_ERROR.
        scanner.getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(BleError.SCAN_FAILED_ERROR), errors);

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Bluetooth coming on starts a new scan. The failed scan's callback is still counted, so
        // the count reaches 2.
        assertEquals(2, scanner.getScanCallbacks().size());
    }

    @Test
    public void aSteadyDistanceKeepsItsValueOnceMoreThanEightSamplesCameIn() {
        List<TimedValue<Double>> samples = new ArrayList<>();
        // Nine equal samples, one more than eight: the filtered average over 5000 returns exactly
        // 4.0, so the filter changes nothing when the samples agree.
        for (int i = 0; i < 9; i++) {
            samples.add(new TimedValue<>(4.0, Clock.now()));
        }
        assertEquals(4.0, DistanceEstimator.filteredAverage(samples, 5000), 0.0);
    }
}
