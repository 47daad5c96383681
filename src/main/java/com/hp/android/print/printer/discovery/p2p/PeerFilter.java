/*
 * Static helpers that decide which Wi-Fi Direct peers count as printers, and that merge peer
 * collections. isPrinterPeer checks a peer's primary device type first and its name second.
 * findPrinterPeer applies that check to the connected peers of a list, and addNewDevices uses
 * containsDevice to merge collections by device address.
 */
package com.hp.android.print.printer.discovery.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.hp.android.print.utils.Logger;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PeerFilter {

	private static final String PRIMARY_TYPE_PREFIX = "3-0050F204-";

	private static final String NAME_PREFIX = "DIRECT-XX-HP ", ALT_NAME_PREFIX = "DIRECT>XX-HP ";

	private static final String TAG = PeerFilter.class.getSimpleName();

	/**
	 * Second form of the type check: any number of leading zeros, then 30050F204 with no dashes.
	 * For example, 0030050F2040001 matches.
	 */
	private static final Pattern PRINTER_TYPE_PATTERN = Pattern.compile("^0*30050F204.*");

	/**
	 * Shared listener for framework calls whose success or failure needs no handling; both
	 * callbacks discard the result.
	 */
	static WifiP2pManager.ActionListener EMPTY_LISTENER = new WifiP2pManager.ActionListener() {

		@Override
		public void onSuccess() {
		}

		// where reason = WifiP2pManager.BUSY etc
		@Override
		public void onFailure(int reason) {
		}

	};

	static void reportPeers(@Nullable String method, @Nullable Collection<WifiP2pDevice> list) {
	}

	static WifiP2pDevice findPrinterPeer(@Nullable WifiP2pDeviceList list) {
		Collection<WifiP2pDevice> peers = (list != null ? list.getDeviceList() : null);
		if (peers != null) {
			for (WifiP2pDevice peer : peers) {
				// Returns the first match in iteration order and skips unconnected printers. A
				// null list or a null device list yields null.
				if ((peer.status == WifiP2pDevice.CONNECTED) && isPrinterPeer(peer)) return peer;
			}
		}
		return null;
	}

	// check for HP Device name prefix & device type
	static boolean isPrinterPeer(WifiP2pDevice device) {
		boolean isPrinterPeer = false;

		// The check against NAME_PREFIX's 13 characters also protects the substring calls below,
		// which need at least 9 characters.
		if (device.deviceName != null && device.deviceName.length() >= NAME_PREFIX.length() && !TextUtils.isEmpty(device.primaryDeviceType)) {
			String primaryDeviceType = device.primaryDeviceType.toUpperCase(Locale.ROOT);
			boolean isKnownType = primaryDeviceType.startsWith(PRIMARY_TYPE_PREFIX);
			if (!isKnownType) {
				Matcher matcher = PRINTER_TYPE_PATTERN.matcher(primaryDeviceType);
				isKnownType = (matcher != null && matcher.find());
			}
			if (!isKnownType) {
				Logger.info(TAG, "::isPrinterPeer:Device is not a printer: " + device);
			} else {
				// Characters 7 and 8 become XX before comparing, so any two-character code is
				// accepted: DIRECT-A1-HP OfficeJet becomes DIRECT-XX-HP OFFICEJET.
				String name = (device.deviceName.substring(0, 7) + "XX" + device.deviceName.substring(9)).toUpperCase(Locale.getDefault());
				if (!name.startsWith(NAME_PREFIX) && !name.startsWith(ALT_NAME_PREFIX)) {
					Logger.info(TAG, "::isPrinterPeer:Device does not match HP naming convention: " + device);
				} else {
					isPrinterPeer = true;
				}
			}
		} else {
			Logger.info(TAG, "::isPrinterPeer:Device name is too short: " + device);
		}

		return isPrinterPeer;
	}

	static boolean containsDevice(@NonNull Collection<? extends WifiP2pDevice> list, WifiP2pDevice device) {
		boolean found = false;
		for (WifiP2pDevice d: list) {
			// Matches by deviceAddress only. Entries with a null address never match, and the loop
			// keeps scanning after a hit.
			found = found || (d.deviceAddress != null && d.deviceAddress.equals(device.deviceAddress));
		}
		return found;
	}

	static boolean addNewDevices(@NonNull Collection<? extends WifiP2pDevice> list, @NonNull Collection<? extends WifiP2pDevice> newDevices, @NonNull Collection<? super WifiP2pDevice> result) {
		// Returns true if any device was added. Each new address is checked against list rather
		// than result, so repeated addresses within newDevices are each added.
		result.addAll(list);
		boolean changed = false;
		for (WifiP2pDevice d : newDevices) {
			if (!containsDevice(list, d)) {
				result.add(d);
				changed = true;
			}
		}
		return changed;
	}

}
