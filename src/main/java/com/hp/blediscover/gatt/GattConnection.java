package com.hp.blediscover.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.hp.blediscover.util.ByteUtils;
import com.hp.blediscover.util.CollectionUtil;
import com.hp.blediscover.util.Clock;
import com.hp.blediscover.util.MainExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * A class to help you connect to a bluetooth device, enumerate its services, read some
 * characteristics, and disconnect as soon as we're done.
 */
public class GattConnection {

    /**
     * Callbacks for the connection's events.
     */
    public interface ConnectionCallback {
        /**
         * Called when the GATT services have been enumerated and you can now enqueue
         * service reads. When this method returns, if there are service reads queued,
         * they will be performed. You can safely call {@link GattConnection#queueRead(UUID, UUID)}
         * from here or any time while connected.
         *
         * @param gatt The active GATT reference that you can query.
         */
        void onServiceList(BluetoothGatt gatt);

        /**
         * Called when the device moves from connecting to connected.
         *
         * @param gatt The active GATT reference that you can query.
         */
        void onConnected(BluetoothGatt gatt);

        /**
         * Called when the device has finished reading all its characteristics and gracefully disconnected.
         * The gatt reference included here will not work after this point, being closed.
         * */
        void onReadComplete(BluetoothGatt gatt);

        /**
         * Called when the device disconnects early. This could be before GATT enumeration,
         * between enumeration and reading all characteristics, while it reads characteristics,
         * or otherwise due to device error.
         *
         * @param gatt The active GATT reference that maybe you can query?
         */
        void onDisconnected(BluetoothGatt gatt);
    }


    /**
     * Maps each service UUID to the characteristic UUIDs still to be read. Entries are removed as
     * reads are issued or found impossible.
     */
    private final Map<UUID, Set<UUID>> pendingCharacteristics;
    private final ConnectionCallback listener;
    private final BluetoothDevice device;
    private final long startTime;

    private boolean closed;
    private boolean allRead;
    private BluetoothGatt gatt;

    public GattConnection(Context context, BluetoothDevice device, ConnectionCallback listener) {
        pendingCharacteristics = new HashMap<>();
        closed = false;
        allRead = false;

        this.device = device;
        this.listener = listener;
        Timber.d("Connecting GATT %s", this.device);
        startTime = Clock.now();
        // autoConnect is false, so this is a direct connection attempt. Events can arrive as soon
        // as this returns.
        this.gatt = this.device.connectGatt(context, false, new GattCallbackHandler());
    }

    /**
     * Disconnects and closes the GATT. No callbacks are delivered afterwards.
     */
    public void close() {
        if (gatt != null) {
            Timber.i("Disconnecting GATT %s (%d ms)", device, Clock.elapsedSince(startTime));
            // close() follows at once and closed is set, so handlers posted later bail. Neither
            // onReadComplete nor onDisconnected is delivered after this.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        closed = true;
    }

    /**
     * Enqueue a characteristic to be read. This must be called before onServiceList is done being called.
     *
     * @param serviceUuid        The service.
     * @param characteristicUuid The characteristic.
     */
    public void queueRead(UUID serviceUuid, UUID characteristicUuid) {
        // Queueing is refused once the connection has closed, whether through disconnect() or a
        // disconnect event.
        if (closed) {
            throw new RuntimeException("Scan already complete");
        }

        Set<UUID> pending;
        if (pendingCharacteristics.containsKey(serviceUuid)) {
            pending = pendingCharacteristics.get(serviceUuid);
        } else {
            pending = new HashSet<>();
            pendingCharacteristics.put(serviceUuid, pending);
        }

        // A Set, so queueing the same characteristic twice reads it once.
        pending.add(characteristicUuid);
    }

    private class GattCallbackHandler extends BluetoothGattCallback {
        /**
         * Issues at most one read. The next one starts only from handleCharacteristicRead, so
         * reads never overlap on the GATT.
         */
        private void readNextCharacteristic(BluetoothGatt gatt) {
            BluetoothGattCharacteristic toRead = null;
            while (!pendingCharacteristics.keySet().isEmpty()) {
                UUID toTest = CollectionUtil.first(pendingCharacteristics.keySet());
                BluetoothGattService service = gatt.getService(toTest);
                if (service == null) {
                    pendingCharacteristics.remove(toTest);
                    continue;
                }
                Set<UUID> charIds = pendingCharacteristics.get(toTest);
                while (!charIds.isEmpty()) {
                    // Popped before the read is issued, so a characteristic is never retried, even
                    // if its read fails.
                    UUID nextChar = CollectionUtil.pop(charIds);
                    toRead = service.getCharacteristic(nextChar);
                    if (toRead != null) {
                        break;
                    }
                }

                if (toRead != null) {
                    break;
                }

                // no point to keep holding on to it
                pendingCharacteristics.remove(toTest);
            }

            if (toRead == null) {
                // nothing left to read, disconnect
                Timber.i("All characteristics read for %s (%d ms)",
                        GattConnection.this.device, Clock.elapsedSince(startTime));
                // Set before disconnecting so that the resulting disconnect event reports
                // onReadComplete instead of onDisconnected.
                allRead = true;
                GattConnection.this.gatt.disconnect();
            } else if (!gatt.readCharacteristic(toRead)) {
                // The read could not be started, so no callback will follow. End the connection
                // as for a failed read.
                GattConnection.this.gatt.disconnect();
            }
        }

        private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
            if (closed) {
                // bail
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The listener runs first so characteristics it queues are included in the reads
                // that follow.
                listener.onServiceList(gatt);
                readNextCharacteristic(gatt);
            } else {
                // A failed discovery ends the connection. With allRead still false, the listener
                // gets onDisconnected.
                GattConnection.this.gatt.disconnect();
            }
        }

        private void handleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (closed) {
                // bail
                return;
            }
            String baseMessage = "Device " + device + " state=" + newState + ", status=" + status + ".";
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // onConnected fires before service discovery starts, so no services are available
                // yet.
                listener.onConnected(gatt);
                Timber.i("%s Connected (%d ms)", baseMessage, Clock.elapsedSince(startTime));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Timber.i("%s Disconnected (%d ms)", baseMessage, Clock.elapsedSince(startTime));
                if (closed) {
                    // bail
                    return;
                }
                // allRead is true only when the queue ran empty.
                if (allRead) {
                    listener.onReadComplete(gatt);
                } else {
                    listener.onDisconnected(gatt);
                }

                // The GATT is closed only after the listener returns, and closed is then set so
                // that any still-posted events are ignored.
                if (GattConnection.this.gatt != null) {
                    GattConnection.this.gatt.close();
                    GattConnection.this.gatt = null;
                }
                // mark as closed
                GattConnection.this.closed = true;
            } else {
                Timber.d("%s Unknown state change.", baseMessage);
            }
        }

        private void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (closed) {
                // bail
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Timber.i("Device %s has %s/%s with %s", device, characteristic.getService().getUuid(),
                        characteristic.getUuid(), ByteUtils.toHex(characteristic.getValue()));
                readNextCharacteristic(gatt);
            } else {
                // A failed read ends the connection. Remaining queued reads are dropped and the
                // listener gets onDisconnected.
                GattConnection.this.gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Each event is handed to MainExecutor.postMain. The handler checks closed when it
            // runs, since disconnect() may have happened after posting.
            MainExecutor.postMain(new Runnable() {
                @Override
                public void run() {
                    handleCharacteristicRead(gatt, characteristic, status);
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            MainExecutor.postMain(new Runnable() {
                @Override
                public void run() {
                    handleConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            MainExecutor.postMain(new Runnable() {
                @Override
                public void run() {
                    handleServicesDiscovered(gatt, status);
                }
            });
        }
    }
}
