/*
 * Runs BLE discovery for the clients bound to it: the first listener starts a scan, each scanned
 * device is offered to the configured parsers, and accepted devices get a timed entry, a distance
 * sample and, if parsers ask for one, a GATT query whose per-parser results are merged back in.
 * All state lives in maps keyed by Bluetooth address. Publication is throttled: changes call
 * periodicUpdater.trigger(), which runs DeviceUpdater to refresh distance and near, drop expired
 * devices and send the full list to each listener. At most one GATT connection exists at a time,
 * tracked by connection. Scan start errors are compared with those last delivered and posted on
 * the main thread.
 */
package com.hp.blediscover;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;

import com.hp.blediscover.gatt.BleSupport;
import com.hp.blediscover.gatt.GattCallback;
import com.hp.blediscover.gatt.GattConnection;
import com.hp.blediscover.gatt.GattDevice;
import com.hp.blediscover.util.CollectionUtil;
import com.hp.blediscover.util.Throttle;
import com.hp.blediscover.util.TimedList;
import com.hp.blediscover.util.TimedMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.core.Log;

/**
 * handles all the logic for talking to platform BLE device manager
 */
public class BleDiscoveryService extends Service {
    /**
     * DiscoveryClient casts the bound IBinder to this type, so these methods act directly on the
     * service's fields.
     */
    protected class LocalBinder extends android.os.Binder {
        public DiscoverySettings getOptions() {
            Log.trace("getOptions()");
            return options;
        }

        void startDiscovery(DiscoveryClient.Listener listener) { // package scope
            Log.trace("startDiscovery()");
            // Checked before adding, because adding makes the list non-empty; an empty list means
            // no scanner is running yet.
            boolean shouldStartScanner = listeners.size() == 0;

            // Removing first keeps a single entry when the same listener starts again. The
            // listener gets the current errors at once, and the trigger sends it the device list
            // without waiting for a new scan result.
            listeners.remove(listener);
            listeners.add(listener);
            listener.onErrors(Collections.unmodifiableList(errors));
            periodicUpdater.trigger();

            if (shouldStartScanner)
                startScan();
        }

        public void setOptions(final DiscoverySettings newOptions) {
            Log.trace("setOptions()");
            updateOptions(newOptions);
        }

        void stopDiscovery(DiscoveryClient.Listener listener) { // package scope
            Log.trace("stopDiscovery()");
            listeners.remove(listener);
            // Clearing scanner makes onDevice ignore late callbacks and turns startQuery and
            // startFinding into no-ops until startDiscovery builds a new scanner.
            if (listeners.isEmpty()) {
                release();
                scanner = null;
            }
        }
    }

    /**
     * Replaced by DiscoverySettings.DEFAULT in onCreate.
     */
    private DiscoverySettings options = new DiscoverySettings();
    /**
     * Last scanned device per address; an entry expires after the discovery timeout, and
     * DeviceUpdater treats a missing entry as the device being out of range.
     */
    private TimedMap<String, BleDevice> devices;
    /**
     * Per address, one builder per parser holding what that parser read over GATT; the whole entry
     * expires after the query timeout.
     */
    private TimedMap<String, Map<DataParser, BleDevice.Builder>> queryResults;

    private final List<DiscoveryClient.Listener> listeners = new ArrayList<>();
    private final List<BleError> errors = new ArrayList<>();
    /**
     * Errors last delivered to listeners; notifyErrors skips delivery while errors equals this
     * list.
     */
    private final List<BleError> lastErrors = new ArrayList<>();

    /**
     * Published form of each device, with query results merged in and distance and near set by
     * DeviceUpdater.
     */
    private final Map<String, BleDevice> latestDevices = new HashMap<>();
    /**
     * Parsers that asked through onParser for a GATT query; collectPendingQueries consumes the set
     * on the next onDevice for that address.
     */
    private final Map<String, Set<DataParser>> pendingQueries = new HashMap<>();
    /**
     * Per-address distance estimates, capped at MAX_HISTORY_SIZE, with entries aged by the
     * distance timeout.
     */
    private final Map<String, TimedList<Double>> distanceHistory = new HashMap<>();

    private static final int MAX_HISTORY_SIZE = 20;

    // query results this close to their timeout are treated as stale and queried again
    private static final long STALE_MS = 20000;

    /**
     * Non-null while a GATT query runs; onDevice starts no query while it is set.
     */
    private GattConnection connection;
    /**
     * Null whenever discovery is stopped.
     */
    private GattCallback<BleDevice.Builder> scanner;

    private BluetoothStateReceiver stateReceiver;
    private Throttle periodicUpdater;

    private LocalBinder binder = new LocalBinder();

    @Override
    public @Nullable IBinder onBind(Intent intent) {
        Log.trace("onBind()");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.trace("onCreate()");

        // The timed collections and throttle are sized from the defaults here; updateOptions later
        // changes their TTLs and interval in place.
        options = DiscoverySettings.DEFAULT;
        devices = new TimedMap<>(options.getDiscoveryTimeout());
        queryResults = new TimedMap<>(options.getQueryTimeout());
        periodicUpdater = new Throttle(options.getUpdatePeriod(), new DeviceUpdater());

        // only listen for adapter state changes when BLE is supported
        if (BleSupport.isSupported(this)) {
            // Stays null when BLE is unsupported, which is why onDestroy checks it before
            // unregistering.
            stateReceiver = new BluetoothStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(stateReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.trace("onDestroy()");
        // release only closes the connection and stops the scanner, so the scanner reference is
        // cleared separately.
        release();
        scanner = null;
        listeners.clear();

        if (stateReceiver != null)
            unregisterReceiver(stateReceiver);
    }

    private void startScan() {
        Log.trace("start()");
        // A new scanner is built on each start with the current options; the factory wraps each
        // GattDevice in a fresh builder.
        scanner = new GattCallback<>(this, options,
                new GattCallback.DeviceFactory<BleDevice.Builder>() {
                    @Override
                    public BleDevice.Builder create(GattDevice device) {
                        return new BleDevice.Builder(device);
                    }
                }, new GattCallback.ScanListener<BleDevice.Builder>() {
                private boolean matchesQuery(BleDevice.Builder b) {
                    // Lets every parser whose service UUIDs are advertised (or that
                    // names none) parse the device; true if any of them did.

                    Set<ParcelUuid> advertisedServices = b.getServiceUuids();
                    boolean parsed = false;

                    // Every parser is tried rather than stopping at the first match, so each can
                    // add its own fields to the same builder. A parser naming no UUIDs always
                    // runs; one naming {A, B} runs only if A or B is advertised.
                    for (DataParser parser : options.getParsers()) {
                        // first, short circuit if its uuids are specified
                        // and none are present in the device

                        boolean uuidsGood = parser.getServiceUuids() == null;

                        if (!uuidsGood)
                            for (ParcelUuid parserId : parser.getServiceUuids()) {
                                if (advertisedServices.contains(parserId)) {
                                    uuidsGood = true;
                                    break;
                                }
                            }

                        if (uuidsGood && parser.parse(scanner, b))
                            parsed = true;
                    }

                    return parsed;
                }

                @Override
                public void onDevice(BleDevice.Builder deviceBuilder) {
                    // Ignores callbacks after discovery stopped and devices that no parser
                    // accepted.
                    if (scanner == null || !matchesQuery(deviceBuilder))
                        return;

                    String address = deviceBuilder.getBluetoothDevice().getAddress();

                    BleDevice device = deviceBuilder.build();
                    // Replacing the entry renews its place in devices, so DeviceUpdater keeps
                    // treating the device as in range.
                    devices.put(address, device);

                    // update distance history
                    TimedList<Double> history = distanceHistory.get(address);

                    if (history == null)
                        history = new TimedList<>(options.getDistanceTimeout());

                    // Keeps the history at 20 samples: with 20 present the oldest is removed, the
                    // new one added, and the size stays 20.
                    if (history.size() == MAX_HISTORY_SIZE)
                        history.remove(0);

                    history.add(DistanceEstimator.estimateDistance(device));
                    // The put is needed when the list was created just above.
                    distanceHistory.put(address, history);

                    // collectPendingQueries reads only the address from this copy.
                    BleDevice.Builder resultBuilder = new BleDevice.Builder(deviceBuilder);
                    Set<DataParser> parsers = null;

                    if (pendingQueries.containsKey(address)) {
                        // calling this will also delete any data read from queryResults
                        // that isn't being used by a parser again for that given device
                        parsers = collectPendingQueries(resultBuilder);
                    }

                    // publishes the device if it changed
                    updateDevice(deviceBuilder);

                    // A query starts only when some pending parser lacks fresh results, no other
                    // connection is open and settings allow queries.
                    if (parsers != null && !parsers.isEmpty()
                        && connection == null
                        && options.isAllowQuery()) {
                        Log.trace("Query %s/%s", deviceBuilder.getBluetoothDevice().getName(),
                                                   deviceBuilder.getBluetoothDevice().getAddress());
                        startQuery(deviceBuilder, parsers);
                    }
                }

                @Override
                public void onParser(BleDevice.Builder deviceBuilder, DataParser pendingParser) {
                    // The set per address keeps a parser once even if it asks repeatedly before
                    // the next onDevice.
                    final String address = deviceBuilder.getBluetoothDevice().getAddress();

                    // remember the parsers that need a GATT query for this device
                    Set<DataParser> parsers = pendingQueries.get(address);
                    if (parsers == null) {
                        parsers = new HashSet<>();
                        pendingQueries.put(address, parsers);
                    }

                    parsers.add(pendingParser);
                }

                @Override
                public void onScanFailed(BleError error) {
                    // Replaces the errors, as a start does, and tells the listeners.
                    errors.clear();
                    // notifyErrors delivers this only if it differs from the last delivered
                    // errors.
                    errors.add(error);
                    notifyErrors();
                }
            });

        startFinding();
    }

    /**
     * Merges each parser's query results over a copy of the scan builder; Bundle.putAll
     * overwrites, so a later parser's value wins for a shared key. The result is stored and
     * published only if it differs from the stored device.
     */
    private void updateDevice(BleDevice.Builder device) {
        String address = device.getBluetoothDevice().getAddress();
        BleDevice oldDevice = latestDevices.get(address);
        BleDevice newDevice;

        if (queryResults.get(address) != null) {
            newDevice = CollectionUtil.reduce(queryResults.get(address).values(),
                                              new BleDevice.Builder(device),
                                              new CollectionUtil.Combiner<BleDevice.Builder>() {
                                                @Override
                                                public BleDevice.Builder combine(BleDevice.Builder acc,
                                                                                 BleDevice.Builder item) {
                                                    return acc.mergeFrom(item);
                                                } })
                                                .build();
        }
        else {
            newDevice = device.build();
        }

        // oldDevice is null on first sighting and equals returns false for null, so a new device
        // is always stored.
        if (newDevice.equals(oldDevice))
            return;

        latestDevices.put(address, newDevice);
        periodicUpdater.trigger();
    }

    private void startQuery(final BleDevice.Builder device, final Set<DataParser> parsers) {
        if (scanner == null)
            return;

        final Map<DataParser, BleDevice.Builder> results = new HashMap<>();

        // on Android N and older the scan is stopped before connecting
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            // Scanning resumes through startFinding once the connection reports connected.
            scanner.stop();
        }

        // Each outcome that ends the query, read complete or disconnect, clears connection and
        // restarts scanning so later devices can be queried.
        connection = new GattConnection(this,
                                        device.getBluetoothDevice(),
                                        new GattConnection.ConnectionCallback() {
            @Override
            public void onServiceList(BluetoothGatt gatt) {
                Log.trace("onScanServiceList()");
                // Each parser gets its own copy of the scan builder, so their results stay apart
                // until updateDevice merges them.
                for (DataParser parser : parsers) {
                    BleDevice.Builder parserResult = new BleDevice.Builder(device);
                    results.put(parser, parserResult);
                    parser.onServices(connection, gatt, parserResult);
                }
            }

            @Override
            public void onConnected(BluetoothGatt gatt) {
                Log.trace("onConnected()");
                startFinding();
            }

            @Override
            public void onReadComplete(BluetoothGatt gatt) {
                // Relies on onServiceList having filled results for every parser in this set.
                for (DataParser parser : parsers) {
                    BleDevice.Builder parserResult = results.get(parser);
                    parser.readCharacteristics(connection, gatt, parserResult);
                }

                // Results are stored before updateDevice so the merge includes them.
                queryResults.put(device.getBluetoothDevice().getAddress(), results);
                updateDevice(device);
                connection = null;
                startFinding();
            }

            @Override
            public void onDisconnected(BluetoothGatt gatt) {
                connection = null;
                startFinding();
            }
        });
    }

    /**
     * New settings are applied to the existing collections and throttle; disabling queries also
     * closes a running connection and restarts scanning.
     */
    private void updateOptions(DiscoverySettings newOptions) {
        Log.trace("updateOptions()");
        this.options = newOptions;
        periodicUpdater.setInterval(this.options.getUpdatePeriod());
        periodicUpdater.trigger();

        if (!this.options.isAllowQuery() && connection != null) {
            stopQuery();
            startFinding();
        }

        devices.setTtl(this.options.getDiscoveryTimeout());
        queryResults.setTtl(this.options.getQueryTimeout());

        for (TimedList<Double> distances : distanceHistory.values())
            distances.setTtl(this.options.getDistanceTimeout());
    }

    /**
     * Strict bounds: with a near distance of 2.0, 1.5 is near while 2.0 and 0.0 are not.
     */
    private boolean isInRange(Double distance) {
        return 0.0 < distance && distance < options.getDistanceNear();
    }

    /**
     * Returns the pending parsers for this address that have no fresh result, removes the address
     * from pendingQueries, and drops stored results of parsers no longer pending.
     */
    private Set<DataParser> collectPendingQueries(BleDevice.Builder device) {
        String address = device.getBluetoothDevice().getAddress();
        Set<DataParser> parsersForIncompleteData = new HashSet<>();
        Map<DataParser, BleDevice.Builder> parsersDone = queryResults.get(address);

        if (parsersDone == null)
            parsersDone = Collections.emptyMap();
        else {
            // Results close to expiry count as absent: with a query timeout of 60000, results
            // older than 40000 are queried again.
            if (queryResults.ageOf(address) > options.getQueryTimeout() - STALE_MS) {
                parsersDone = Collections.emptyMap();
            }
        }

        // Starts with every parser that has results; removing each pending parser leaves those no
        // longer asked for.
        Set<DataParser> pendingResultDiscard = new HashSet<>(parsersDone.keySet());

        // The caller checked containsKey, so remove returns a set here.
        for (DataParser parser : pendingQueries.remove(address)) {
            // parsers without usable results have to be queried again
            if (parsersDone.get(parser) == null) {
                parsersForIncompleteData.add(parser);
            }

            pendingResultDiscard.remove(parser);
        }

        // drop the results of parsers that are no longer pending
        if (queryResults.get(address) != null)
            queryResults.get(address).keySet().removeAll(pendingResultDiscard);

        return parsersForIncompleteData;
    }

    private void stopQuery() {
        Log.trace("stopQuery()");
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Each start replaces the error list with its outcome, so a successful start clears earlier
     * errors; does nothing while scanner is null.
     */
    private void startFinding() {
        Log.trace("startFinding()");
        if (scanner != null) {
            BleError initFailed = scanner.start();
            errors.clear();

            if (initFailed != null) {
                Log.trace("Attempt to start finding resulted in error %s", initFailed.getCode());
                errors.add(initFailed);
            }

            notifyErrors();
        }
    }

    private void notifyErrors() {
        // lastErrors only changes when the posted runnable runs.
        if (lastErrors.equals(errors))
            return;

        Log.trace("notifying %d error(s)", errors.size());

        // notify the listeners of the new errors on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // Listeners are called on the main thread.
            @Override
            public void run() {
                for (DiscoveryClient.Listener listener : listeners)
                    listener.onErrors(errors);

                lastErrors.clear();
                lastErrors.addAll(errors);
            }
        });
    }

    /**
     * The scanner is kept so startFinding can restart it; callers clear it when discovery ends.
     */
    private void release() {
        Log.trace("close()");
        if (connection != null) {
            connection.close();
            connection = null;
        }

        if (scanner != null)
            scanner.stop();
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.trace("onReceive()");

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // -1 when the extra is missing, which matches neither state below.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                if (state == BluetoothAdapter.STATE_ON) {
                    startFinding();
                }
                else if (state == BluetoothAdapter.STATE_OFF) {
                    // Stops everything, lets startFinding record the start result with the adapter
                    // off, and clears device state so the trigger sends listeners an empty list.
                    release();
                    startFinding();

                    latestDevices.clear();
                    devices.clear();
                    distanceHistory.clear();

                    periodicUpdater.trigger();
                }
            }
        }
    }

    // used to throttle discovery and data updates to the client
    private class DeviceUpdater implements Runnable {
        @Override
        public void run() {
            // Published devices whose devices entry has expired.
            Set<String> orphans = new HashSet<>();

            for (Map.Entry<String, BleDevice> deviceEntry : latestDevices.entrySet()) {
                String key = deviceEntry.getKey();

                if (devices.get(key) == null) {
                    // device no longer in discover range
                    orphans.add(key);
                    continue;
                }

                // *INDENT-OFF*

                Double distance = DistanceEstimator.filteredAverage(
                        distanceHistory.get(key).getEntries(),
                        options.getDistanceTimeout()
                );

                // *INDENT-ON*

                deviceEntry.setValue(new BleDevice.Builder(deviceEntry.getValue())
                                         .withDistance(distance)
                                         .setNear(isInRange(distance)).build());
            }

            // Removed after the loop, since removing from a HashMap while iterating its entrySet
            // would throw ConcurrentModificationException.
            latestDevices.keySet().removeAll(orphans);
            distanceHistory.keySet().removeAll(orphans);

            // A copy, so listeners get a snapshot unaffected by later changes to latestDevices.
            List<BleDevice> result =
                Collections.unmodifiableList(new ArrayList<>(
                        latestDevices.values()
                    ));

            for (DiscoveryClient.Listener listener : listeners)
                listener.onDevicesFound(result);
        }
    }
}
