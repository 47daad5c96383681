/*
 * Coordinates Wi-Fi Direct printer discovery and connection by building a DiscoveryScheduler over
 * a WifiP2pChannel and sharing it with a peer discoverer and a connector; public calls are routed
 * to one or the other. A registered StateReceiver hands each received broadcast to both components
 * and reports local-device changes to the DeviceListener. Stopping discovery is deferred through
 * three flags: searching, suspended, and discoveryPending, which records a stop still owed.
 * stopDiscoveryDelayed, setSuspended and the connector's setDiscovering callback carry out that
 * stop once neither searching nor suspended holds.
 */
package com.hp.android.print.printer.discovery.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;

import com.hp.android.print.printer.discovery.p2p.ConnectionEvents.ConnectionEvent;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.eprint.wifip2p.data.WifiP2pPrinter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;

/**
 * Wrapper around Wi-Fi Direct ({@link android.net.wifi.p2p.WifiP2pManager WifiP2pManager}) discovery and connection.
 * Delegates operations to components instead of implementing them.
 */
public class WifiP2pDiscovery {

	/**
	 * Codes returned by WifiP2pChannel. RESULT_OK means the request was submitted,
	 * RESULT_NO_CHANNEL means no manager exists, and RESULT_BUSY means a manager exists but no
	 * channel could be initialized.
	 */
	public static final int RESULT_OK = 0;

	public static final int RESULT_NO_CHANNEL = 1;

	public static final int RESULT_BUSY = 2;

	/**
	 * Wait before a requested stop runs; the task rechecks the flags when it fires.
	 */
	private static final long SCHEDULE_DELAY_MS = 1000L;

	private final DiscoveryScheduler scheduler;

	private final WifiDirectDiscovery peerDiscoverer;

	private final WifiDirectConnector connectionManager;

	private StateReceiver stateReceiver;

	private DeviceListener deviceListener;

	/**
	 * Set by connect and by the connector's setDiscovering callback. While true, stop requests are
	 * only recorded in discoveryPending.
	 */
	private boolean searching;

	private boolean suspended;

	/**
	 * A stop that was deferred, or that connect will owe because discovery was idle before it. It
	 * is cleared when a stop actually runs or startDiscovery begins a fresh search.
	 */
	private boolean discoveryPending;

	@MainThread
	public WifiP2pDiscovery(@NonNull Context context, @Nullable Looper looper) {
		this(new WifiP2pChannel(context, looper));
	}

	@MainThread
	WifiP2pDiscovery(@NonNull WifiP2pChannel channel) {
		// Handler() binds to the calling thread's looper, so construction needs a looper thread,
		// as @MainThread implies.
		Handler main = new Handler();

		this.scheduler = new DiscoveryScheduler(channel, main);
		peerDiscoverer = new WifiDirectDiscovery(this.scheduler);
		connectionManager = new WifiDirectConnector(this.scheduler) {

			@Override
			protected void onPrinterChanged(CombinedPrinter printer) {
				if (printer != null) PrintersManager.getInstance().setCurrentPrinter(printer);
			}

			@Override
			protected void setDiscovering(boolean discovering) {
				searching = discovering;
				// When the connector's discovery ends with a stop owed, the delayed stop is
				// scheduled instead of leaving discovery running.
				if (discovering) peerDiscoverer.startDiscovery();
				else if (discoveryPending) {
					discoveryPending = false;
					stopDiscoveryDelayed();
				}
			}

		};

	}

	@WorkerThread
	private void notifyThisDeviceChanged(@NonNull Intent intent) {
		final WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
		// Broadcasts arrive on the scheduler looper's thread. Posting to the scheduler's handler
		// runs the connector and listener updates on that handler's thread instead.
		scheduler.handler.post(new Runnable() {
			@Override
			public void run() {
				connectionManager.setLocalDevice(device);
				if (deviceListener != null) deviceListener.onDeviceChanged(device);
			}
		});
	}

	private void registerStateReceiver() {
		// The null check lets startDiscovery and connect both call this while registering only
		// once.
		if (stateReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

			stateReceiver = new StateReceiver();
			// Broadcasts are delivered on the scheduler's looper rather than the main thread. The
			// null permission places no requirement on the sender.
			scheduler.getContext().registerReceiver(stateReceiver, filter, null,
					new Handler(scheduler.getLooper()));
		}
	}

	private void unregisterStateReceiver() {
		if (stateReceiver != null) {
			scheduler.getContext().unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
	}

	@MainThread
	public void startDiscovery() {
		registerStateReceiver();
		// Cancels a stop scheduled by stopDiscoveryDelayed so that it cannot end the discovery
		// about to start.
		scheduler.cancelStopDiscovery();
		discoveryPending = false;
		peerDiscoverer.startDiscovery();
	}

	@MainThread
	public void addDiscoveryListener(@Nullable DiscoveryListener discoveryListener) {
		connectionManager.setListener(discoveryListener);
	}

	@MainThread
	public void removeDiscoveryListener(@Nullable DiscoveryListener discoveryListener) {
		connectionManager.removeListener(discoveryListener);
	}

	@MainThread
	public void addPrinterListener(@Nullable PrinterListener printerListener) {
		peerDiscoverer.setListener(printerListener);
	}

	@MainThread
	public void setDeviceListener(DeviceListener deviceListener) {
		this.deviceListener = deviceListener;
	}

	@MainThread
	public void connect(@NonNull String deviceAddress, @Nullable String wpsPin, @Nullable DiscoveryListener discoveryListener) {
		registerStateReceiver();
		searching = true;
		// If discovery was idle, the discovery the connector starts is marked as owing a stop.
		// setDiscovering(false) then schedules it once the connection attempt ends.
		if (peerDiscoverer.getState() == WifiDirectDiscovery.STATE_IDLE) {
			discoveryPending = true;
		}
		connectionManager.connectToDevice(deviceAddress, wpsPin, discoveryListener);
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
		// On resume, a stop that was deferred while suspended is scheduled, unless a connection is
		// still searching.
		if (!suspended && !searching && discoveryPending) {
			stopDiscoveryDelayed();
		}
	}

	@MainThread
	public void stopDiscoveryDelayed() {
		if (searching || suspended) {
			discoveryPending = true;
		} else {
			final Runnable stopTask = new Runnable() {
				@Override
				public void run() {
					// The flags are read again because they can change during the 1000 ms wait.
					// For example, if connect runs 500 ms later and sets searching, the task only
					// records the stop.
					if (searching || suspended) {
						discoveryPending = true;
					} else {
						peerDiscoverer.stopDiscovery();
						discoveryPending = false;
					}
				}
			};
			scheduler.postStopDiscoveryDelayed(stopTask, SCHEDULE_DELAY_MS);
		}
	}

	@MainThread
	public void stopDiscovery() {
		peerDiscoverer.stopDiscovery();
		discoveryPending = false;
	}

	@MainThread
	@Nullable
	public Collection<? extends WifiP2pDevice> getDevices() {
		return peerDiscoverer.getDevices();
	}

	@MainThread
	@Nullable
	public Collection<? extends WifiP2pDevice> getPrinters() {
		return peerDiscoverer.getDevicesSnapshot();
	}

	@MainThread
	public boolean isBusy() {
		return peerDiscoverer.hasPreferredDevice() || connectionManager.isConnected();
	}

	@MainThread
	@Nullable
	public String getGroupName() {
		String groupName = connectionManager.getConnectedDeviceName();
        // Prefers the connected device's name and falls back to the discoverer's preferred device;
        // null when neither has one.
        if (groupName == null) groupName = peerDiscoverer.getPreferredDeviceName();
		return groupName;
	}

	@MainThread
	public void removeGroup() {
		connectionManager.stopConnection();
	}

	@MainThread
	public boolean isReadyToConnect() {
		int conState = connectionManager.getState();
		// Ready only when no Wi-Fi Direct dialog is showing and the connector is connected or idle.
		return !isWifiDirectDialogShowing() && (conState == WifiDirectConnector.STATE_CONNECTED || conState == WifiDirectConnector.STATE_IDLE);
	}

	@MainThread
	public boolean isConnected() {
		return connectionManager.isConnected();
	}

	/**
	 * True while a Wi-Fi Direct group with the requested printer is formed, whether or not the
	 * printer behind it is resolved yet.
	 */
	@MainThread
	public boolean hasGroupConnection() {
		int conState = connectionManager.getState();
		return conState == WifiDirectConnector.STATE_RESOLVING || conState == WifiDirectConnector.STATE_CONNECTED;
	}

	@MainThread
	public void stopConnection() {
		connectionManager.disconnect();
	}

	@MainThread
	public void cancelConnection() {
		connectionManager.disconnectIfChanged();
	}

	@MainThread
	public void resetPeerDiscovery() {
		peerDiscoverer.clearPeers();
	}

	@MainThread
	public void shutdown() {
		// After unregistering, broadcasts no longer reach the discoverer or connector. The stop is
		// then scheduled, or only recorded if searching or suspended, and the group is removed.
		unregisterStateReceiver();
		stopDiscoveryDelayed();
		removeGroup();
	}

	@MainThread
	public boolean isWifiDirectDialogShowing() {
		return WifiDirectDialog.isAnyShowing();
	}

	@Retention(RetentionPolicy.SOURCE)
	@interface DiscoveryState {
	}

	public interface PrinterListener {
		void onPrintersUpdated(Collection<? extends WifiP2pPrinter> printers);
		void onDiscoveryEvent(ConnectionEvent event);
	}

	public interface DiscoveryListener {
		void onPrinterFound(CombinedPrinter printer);
		void onEvent(ConnectionEvent event);
		void onStatusChanged(int newStatus);
	}

	public interface DeviceListener {
		void onDeviceChanged(WifiP2pDevice device);
	}

	private class StateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Every non-null intent goes to both components whatever its action; only the
				// local-device action is handled here as well.
				peerDiscoverer.onPeersChanged(intent);
				connectionManager.onConnectionStateChange(intent);
				// device state change
				if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(intent.getAction())) {
					notifyThisDeviceChanged(intent);
				}
			}
		}
	}

}
