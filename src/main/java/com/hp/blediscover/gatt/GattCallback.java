package com.hp.blediscover.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.hp.blediscover.BleError;
import com.hp.blediscover.DataParser;
import com.hp.blediscover.DiscoverySettings;
import com.hp.blediscover.util.Either;
import com.hp.blediscover.util.MainExecutor;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Runs a BLE scan and passes the mapped results to a listener.
 */
public class GattCallback<D> {
    /**
     * A way to map this object to another type.
     *
     * @param <R> The result type.
     */
    public interface DeviceFactory<R> {
        /**
         * Map the {@link com.hp.blediscover.gatt.GattDevice} to the scan result type of your choice.
         *
         * @param result any scan data.
         * @return a mapped result.
         */
        /*@FilterResult */
        R create(GattDevice result);
    }


    /**
     * Message interface to listen for new scan messages.
     *
     * @param <R> The mapped device results.
     */
    public interface ScanListener<R> {
        /**
         * Each device, as the scan runs.
         *
         * @param result This may be null even if you specified a filter, depending on your
         *               {@link com.hp.blediscover.gatt.GattCallback.DeviceFactory}.
         */
        void onDevice(/*@Nullable */R result);

        /**
         * Called when a result is finished parsing.
         *
         * @param result The mapped result from the scan.
         * @param parser The parser used to process the incoming data.
         */
        void onParser(/*@Nullable */R result, DataParser parser);

        /**
         * Called when the platform reports that the scan failed after it was started.
         *
         * @param error The scan failure.
         */
        void onScanFailed(BleError error);
    }


    private final DeviceFactory<D> mapper;
    private final Context context;
    private final ScanListener<D> listener;
    private final DiscoverySettings scanConfig;
    /**
     * A non-null leScanCallback or scanCallback marks a scan as running. stop(), and a scan
     * failure reported by the platform, clear them so a later start() can begin again.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private BluetoothLeScanner leScanner;

    public GattCallback(Context context, DiscoverySettings scanConfig, DeviceFactory<D> mapper,
                        ScanListener<D> listener) {
        this.mapper = mapper;
        this.context = context;
        this.listener = listener;
        this.scanConfig = scanConfig;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private /*@Nullable*/ BleError startLegacyScan() {
        Either<BleError, BluetoothAdapter> error = BleSupport.getBluetoothState(context);
        if (!error.isRight()) {
            return error.left();
        }

        BluetoothAdapter adapter = error.right();
        // Calling start() while a legacy scan runs returns success without starting a second scan.
        if (leScanCallback != null) {
            // already scanning
            return null;
        }

        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // Mapping and delivery are handed to MainExecutor.postMain instead of running on
                // the scan callback's thread.
                MainExecutor.postMain(new Runnable() {
                    @Override
                    public void run() {
                        D mappedResult = mapper.create(GattDevice.fromScanBytes(device, rssi, scanRecord));
                        listener.onDevice(mappedResult);
                    }
                });
            }
        };

        // The callback is cleared on failure so a later start() can retry rather than seeing a
        // scan that never began.
        if (!adapter.startLeScan(leScanCallback)) {
            // errored out
            leScanCallback = null;
            return BleError.SCAN_FAILED_ERROR;
        }

        return null;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private /*@Nullable*/ BleError startLollipopScan() {
        Either<BleError, BluetoothAdapter> either = BleSupport.getBluetoothState(context);
        if (!either.isRight()) {
            return either.left();
        }

        BluetoothAdapter adapter = either.right();
        if (leScanner == null) {
            // The scanner is fetched once and reused by later starts and by stop().
            leScanner = adapter.getBluetoothLeScanner();
        }

        // The scanner is obtained before this check, so a repeated start() still leaves it set.
        if (scanCallback != null) {
            return null;
        }

        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are only logged, never mapped or delivered.
                Timber.d("onBatchScanResults len=%d", results.size());
            }

            @Override
            public void onScanFailed(int errorCode) {
                Timber.w("onScanFailed with errorCode=%d", errorCode);
                // No scan runs now, so a later start() begins a new one.
                scanCallback = null;
                listener.onScanFailed(BleError.SCAN_FAILED_ERROR);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Timber.d("type=%d, result=%s", callbackType, result);
                // Unlike the legacy path, mapping and delivery run directly on the scan callback's
                // thread. The mapped value may be null.
                D mapped = mapper.create(new GattDevice(result));

                    listener.onDevice(mapped);

            }
        };

        // One filter per UUID. The scanner reports a result that matches any one of them.
        List<ScanFilter> filters = new ArrayList<>();
        for (DataParser parser : scanConfig.getParsers()) {
            /*@Nullable*/ ParcelUuid[] uuids = parser.getServiceUuids();
            if (uuids == null) {
                // if one of them has a null, then returning everything is the sane thing to do.
                // if we don't do this, we'll filter out something we might need.
                filters = null;
                break;
            } else {
                for (ParcelUuid uuid : uuids) {
                    ScanFilter scanFilter = new ScanFilter.Builder()
                            .setServiceUuid(uuid)
                            .build();
                    filters.add(scanFilter);
                }
            }
        }

        Timber.d("startScan() scanMode=0x%02x filters=%s", scanConfig.getScanMode(), filters);
        // The scan is refused with a SecurityException when location permission is missing, and
        // that case is reported as a permission error.
        try {
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(scanConfig.getScanMode())
                    .build();
            leScanner.startScan(filters, scanSettings, scanCallback);
        } catch (SecurityException e) {
            scanCallback = null;
            return BleError.LOCATION_PERMISSION_ERROR;
        }

        return null;
    }

    /**
     * Start the scan.
     *
     * @return The BleError or null if all is well.
     */
    public /*@Nullable*/ BleError start() {
        // Uses the same SDK split as stop(), so a scan is always stopped through the API that
        // started it.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? startLollipopScan() : startLegacyScan();
    }

    /**
     * Deliver the parsed results to the listener.
     */
    public void requestQuery(D object, DataParser parser) {
            listener.onParser(object, parser);

    }

    /**
     * Stop the scan. Make sure you call this, cuz battery.
     */
    public void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanCallback == null) {
                return;
            }
            // stopScan is called only while Bluetooth is still on. The callback is cleared either
            // way.
            if (BleSupport.getBluetoothState(context).isRight()) {
                Timber.i("stopScan");
                leScanner.stopScan(scanCallback);
            }
            scanCallback = null;
        } else {
            if (leScanCallback == null) {
                return;
            }
            Either<BleError, BluetoothAdapter> error = BleSupport.getBluetoothState(context);
            if (error.isRight()) {
                Timber.i("stopLeScan");
                error.right().stopLeScan(leScanCallback);
            }
            leScanCallback = null;
        }

    }
}
