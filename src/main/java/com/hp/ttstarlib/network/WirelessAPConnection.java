/*
 * Joins a Wi-Fi access point by SSID and key, and can later put the device's Wi-Fi profiles back
 * as they were. connect records the connected network and the enabled profiles, registers one
 * WifiEventReceiver for network-state and scan-result broadcasts, and starts a scan. The receiver
 * then adds or updates a profile for the target SSID, enables it while disabling the others, and
 * reports SUCCESS once a connected Wi-Fi network carries that SSID. restore unregisters the
 * receiver, re-enables the saved networks, and disables or removes the target profile depending on
 * whether it existed before. The Context is held weakly, so each step skips its system calls once
 * the Context has been collected.
 */
package com.hp.ttstarlib.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.hp.ttstarlib.R;
import com.hp.ttstarlib.common.IConnection;
import com.hp.ttstarlib.common.IConnectionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WirelessAPConnection implements IConnection {

	private static final String TAG = WirelessAPConnection.class.getSimpleName();

	enum PskType {
		UNKNOWN, WPA, WPA2, WPA_WPA2;
	}

	/**
	 * Set only by the network-state registration. The scan-results registration reuses the same
	 * receiver without touching this flag. unregisterReceivers acts only while the flag is true.
	 */
	private boolean mReceiverRegistered;
	private String mNetworkKey;
	/**
	 * Network id of the target profile, or -1 when there is none. It is found among the configured
	 * networks in connect, or replaced by the results of updateNetwork or addNetwork in the
	 * receiver.
	 */
	private int mNetID;
	/**
	 * Id of the network that was connected when connect ran, or -1 if none. restore re-enables it
	 * with disableOthers set to true.
	 */
	private int mPreviousNetID;
	private long mConnectionStartTime;
	/**
	 * Ids of profiles whose status was ENABLED at connect time. restore re-enables each of them
	 * without disabling the others.
	 */
	private List<Integer> mEnabledNetworkIDs;
	/**
	 * True when a profile with the quoted target SSID already existed. In that case the receiver
	 * updates that profile instead of adding one, and restore only disables it instead of removing
	 * it.
	 */
	private boolean mPreexistingProfile;
	private WeakReference<Context> mContextRef;
	private IConnectionListener mConnectionListener;
	private WifiEventReceiver mEventReceiver;
	private String mSSID;

	/**
	 * Only stores state; nothing is registered and no Wi-Fi setting changes until connect. Both
	 * ids start at -1, the value every method here treats as no network.
	 */
	public WirelessAPConnection(Context context, String ssid, String networkKey, IConnectionListener connectionListener){
		
		mConnectionListener = connectionListener;
		mContextRef = new WeakReference<Context>(context);
		mEventReceiver = new WifiEventReceiver();
		mNetID = -1;
		mPreviousNetID = -1;
		mSSID = ssid;
		mNetworkKey = networkKey;
		mEnabledNetworkIDs = new ArrayList<Integer>();
		mPreexistingProfile = false;

	}


	@Override
	public void connect(){
		Log.d(TAG, "connect - WifiAP");
		if (mSSID != null){
			// Start time used only for the connection duration logged on success.
			mConnectionStartTime = System.currentTimeMillis();
			// Save off the current network state & connection info
			saveNetworkState();
			// Get WifiManager
			WifiManager wifiManager = null;
			Context context = mContextRef.get();
			if(context!=null) {
				wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			}
			// Register for network state changes
			registerNetworkStateChangedReceiver();
			//Check to see if a configured network with the desired SSID already exists
			mNetID = findExistingNetworkConfig(convertToQuotedString(mSSID));
			// The lookup compares against the quoted form, the same form the profiles built here
			// use for their SSID. For example, the target MyNet is matched against "MyNet" with
			// the quote characters included.
			if (mNetID != -1) {
				Log.d(TAG, "connect - found existing config");
				mPreexistingProfile = true;
			}
			// Register for Scan Results
			Log.d(TAG, "connect - start scan");
			// Registration comes before startScan so the results broadcast of this scan reaches
			// the receiver, which then starts the actual connection.
			registerWifiScanResultsReceiver();
			// Invoke scan. WifiReceiver will initiate connection
			if(wifiManager!=null) {
				wifiManager.startScan();
			}
		}else{
			// With no SSID there is nothing to join. The listener gets OK_NO_WIRELESS_INFO, and no
			// state is saved and no receiver registered.
			if(mConnectionListener != null)
				mConnectionListener.onConnectionComplete(ConnectionManagerResult.OK_NO_WIRELESS_INFO);
		}
	}
	
	/**
	 * Order matters. The receiver is removed first, so a late scan result cannot enable the target
	 * again. Next the previous network is enabled with disableOthers true, then the saved set is
	 * re-enabled, and only then is the target profile disabled or removed.
	 */
	@Override
	public void restore(){
		Log.d(TAG, "Wireless AP restore");
		unregisterReceivers();
		WifiManager wifiManager = null;
		Context context = mContextRef.get();
		if(context!=null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
		if (mPreviousNetID != -1 && wifiManager != null) {
			wifiManager.enableNetwork(mPreviousNetID, true);
		}
		// Re-enable the networks that were originally enabled
		Iterator<Integer> iterator = mEnabledNetworkIDs.iterator();
		Integer id;
		while(iterator.hasNext()) {
			id = iterator.next();
			if(wifiManager!=null) {
				wifiManager.enableNetwork(id, false);
			}
		}
		// A profile that existed before connect is only disabled, keeping the user's entry. A
		// profile added by the receiver is removed.
		if (mNetID != -1 && wifiManager != null) {
			if (mPreexistingProfile) {
				// Disable the desired network
				wifiManager.disableNetwork(mNetID);				
			} else {
				// Remove the desired network from the config
				wifiManager.removeNetwork(mNetID);
			}
		}
		// Save the wifi configuration and print out the configuration
		if(wifiManager != null) {
			// Persists the changes, then logs each configured network with its status. A null list
			// is treated as empty.
			wifiManager.saveConfiguration();
			List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
			if (configs == null) {
				configs = new ArrayList<WifiConfiguration>();
			}
			Iterator<WifiConfiguration> configIterator = configs.iterator();
			WifiConfiguration config;
			while (configIterator.hasNext()) {
				config = configIterator.next();
				Log.d(TAG, "ID: " + config.networkId + " Priority: " + config.priority +
						" SSID: " + config.SSID + (config.status == WifiConfiguration.Status.CURRENT ? " CURRENT" :
						(config.status == WifiConfiguration.Status.ENABLED ? " ENABLED" : " DISABLED")));
			}
		}
	}


	@Override
	public boolean isConnected(){
		// True only when the connected Wi-Fi SSID, with its quotes stripped by ConnectionUtils,
		// equals the raw target SSID. If the Context has been collected, getConnectedSSID returns
		// null and the result is false.
		return (mSSID != null && mSSID.equals(ConnectionUtils.getConnectedSSID(mContextRef.get())));
	}

	@Override
	public void unregisterReceivers(){

		Context context = mContextRef.get();
		// Guarded by the flag so that a second call, or a call before connect, does not unregister
		// a receiver that is not registered; Android throws IllegalArgumentException in that case.
		if(mReceiverRegistered && context!=null && mEventReceiver != null){
			context.unregisterReceiver(mEventReceiver);
			mReceiverRegistered = false;
		}
	}
	

	/**
	 * OS Broadcast Receivers, which registers for wifi state changes & wifi scan results
	 **/
	private class WifiEventReceiver extends BroadcastReceiver{

		/**
		 * One receiver handles both broadcasts. Scan results drive profile setup and enabling, and
		 * network-state changes detect arrival on the target network.
		 */
		@Override
		public void onReceive(final Context context, Intent intent) {

			Log.d(TAG, "wifi event received");

			if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
				Log.d(TAG, "Scan Results");
				// Check the current network connection
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
				// Sets up the target unless the active network is already a connected or
				// connecting Wi-Fi network named mSSID.
				if(ni == null || ni.getType() != ConnectivityManager.TYPE_WIFI || !ni.isConnectedOrConnecting() || !ConnectionUtils.getConnectedSSID(context).equals(mSSID)){
					// skip everything if we're currently connected to the desired network
					WifiManager wifiManager = (WifiManager)(context.getSystemService(Context.WIFI_SERVICE));
					List<ScanResult> wifiNetworks = wifiManager.getScanResults();
					boolean found = false;
					for (ScanResult scanResult : wifiNetworks) {
						// Scan-result SSIDs are unquoted, so they compare directly with the raw
						// mSSID. Only the first match is used.
						if (scanResult.SSID.equals(mSSID)) {
							WifiConfiguration convertedConfig = convertScanResultToWifiConfiguration(scanResult);
							Log.d(TAG, "Desired network found: " + mSSID + ", attempting connection...");
							// Either update the existing config, or create & add a new configuration, then use that; if we don't exit conflicts / confusions can arise
							if (mPreexistingProfile) {
								// Updating the existing profile in place keeps a single profile
								// for the SSID. mNetID takes whatever id updateNetwork returns.
								convertedConfig.networkId = mNetID;
								mNetID = wifiManager.updateNetwork(convertedConfig);
							} else if (mNetID == -1) {
								// A profile is added only once. After the first add, mNetID holds
								// the new id, so later scan results skip addNetwork and just
								// enable that id again.
								mNetID = wifiManager.addNetwork(convertedConfig);
							}
							// True == DisableOthers (of all the other network profiles)
							wifiManager.enableNetwork(mNetID, true);
							// Persists the new or updated profile so it survives after the
							// broadcast.
							wifiManager.saveConfiguration();
							found = true;
							break;
						}
					}
					// Rescans when the SSID was missing or add/update left mNetID at -1. The scan
					// loop goes on until the target appears or the receiver is unregistered.
					if (!found || mNetID == -1) {
						Log.e(TAG, "required network not found");
						// If not, issue a scan.
						wifiManager.startScan();
					}
				} 

			} else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) &&
					intent.getExtras() != null) {

				Parcelable p = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				if (p != null) {

					NetworkInfo netInfo = (NetworkInfo) p;

					Log.d(TAG, "Network State Changed: " + netInfo.getState());

					// See if this is a Wifi connection & not a data connection
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected() && netInfo.getState() == NetworkInfo.State.CONNECTED) {

						// Check to see if we are on the desired network
						Log.d(TAG, "Comparing SSID's for match: need(" + mSSID + ") got(" + ConnectionUtils.getConnectedSSID(context) + ")");
						// Success needs a connected Wi-Fi NetworkInfo and a matching SSID.
						// Arriving on any other network is ignored, and the receiver stays
						// registered.
						if (mSSID != null && mSSID.equals(ConnectionUtils.getConnectedSSID(context))) {
							// We're on the right network
							unregisterReceivers();
							if(mConnectionListener != null){
								// The duration is in whole seconds by integer division; for
								// example, 12500 ms logs 12.
								Log.i(TAG, "Connection duration connected: " + (System.currentTimeMillis() - mConnectionStartTime)/1000 + " seconds");
								mConnectionListener.onConnectionComplete(ConnectionManagerResult.SUCCESS);
							}
						}
					}
				}
			}
		}
	}
	
	private void registerNetworkStateChangedReceiver() {
		Context context = mContextRef.get();
		// The flag is set before registering, so repeated calls register the network-state filter
		// only once until unregisterReceivers clears the flag.
		if(!mReceiverRegistered && context!=null && mEventReceiver != null){
			mReceiverRegistered = true;
			context.registerReceiver(mEventReceiver, new IntentFilter(
					WifiManager.NETWORK_STATE_CHANGED_ACTION));
		}
	}
	
	/**
	 * Not guarded by mReceiverRegistered; it registers the same receiver object for scan results
	 * on each call.
	 */
	private void registerWifiScanResultsReceiver() {
		Context context = mContextRef.get();
		if(context!=null && mEventReceiver != null) {
			context.registerReceiver(mEventReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
	}
  
	/*
	 * Save out the network ids of the previously enabled networks (e.g. routes the phone was just connected too)
	 */
	private void saveNetworkState(){
		Log.d(TAG, "Saving Network State");
		WifiManager wifiManager = null;
		List<WifiConfiguration> currentConfigs;
		Context context = mContextRef.get();
		if(context!=null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
		// The previous id is recorded only when a Wi-Fi network is connected or connecting. When
		// the device was offline or on another network type, restore enables nothing for it.
		if (context != null && wifiManager != null && ConnectionUtils.isConnectedToANetwork(context)) {
			// Get the previously connected network's network id
			if (wifiManager.getConnectionInfo() != null) {
				mPreviousNetID = wifiManager.getConnectionInfo().getNetworkId();
			} else {
				mPreviousNetID = -1;
			}
		} else {
			mPreviousNetID = -1;
		}
		// Save the network ids of the previously enabled networks (e.g. routes the phone was just connected too)
		mEnabledNetworkIDs.clear();
		if (wifiManager != null) {
			currentConfigs = wifiManager.getConfiguredNetworks();
			if (currentConfigs == null) {
				currentConfigs = new ArrayList<WifiConfiguration>();
			}
			for (WifiConfiguration config : currentConfigs) {
				Log.d(TAG, "ID: " + config.networkId + " Priority: " + config.priority +
						" SSID: " + config.SSID + (config.status == WifiConfiguration.Status.CURRENT ? " CURRENT" :
						(config.status == WifiConfiguration.Status.ENABLED ? " ENABLED" : " DISABLED")));
				// Only ENABLED profiles are saved. The connected one is covered by mPreviousNetID,
				// and profiles that were disabled are left untouched by restore.
				if (WifiConfiguration.Status.ENABLED == config.status) {
					mEnabledNetworkIDs.add(config.networkId);
				}
			}
		}
	}

	/**
	 * Returns an empty configuration for a null scan result. The same mNetworkKey is used as the
	 * WEP key or as the PSK. An EAP-only network matches no branch and gets only SSID, BSSID,
	 * status and priority.
	 */
	private WifiConfiguration convertScanResultToWifiConfiguration(ScanResult scanResult){
		
		/*
		 * Builds a WifiConfiguration for the network described by the scan result, using the
		 * security type and PSK mode advertised in its capabilities.
		 */

		WifiConfiguration retConfig = new WifiConfiguration();
		
		if (scanResult != null) {
			retConfig.SSID = convertToQuotedString(scanResult.SSID);	
			if (scanResult.BSSID != null && !scanResult.BSSID.isEmpty()) {
				retConfig.BSSID = scanResult.BSSID;
			}
			// Upon successful Authentication, this will be switched CURRENT
			retConfig.status = WifiConfiguration.Status.ENABLED;
			// Constant field, no enum
			retConfig.priority = 1;
			// Open network: no key management, so mNetworkKey is ignored.
			if (getSecurityFromResult(scanResult) == R.id.wifi_security_type_none) {		
				// NONE
				retConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				retConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				retConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				retConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			} else if (getSecurityFromResult(scanResult) == R.id.wifi_security_type_wep) {		
				// OPEN-WEP
				retConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				retConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				retConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				retConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				retConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				
				retConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				retConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				retConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				retConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				
				
				// A quoted WEP key is read by Android as an ASCII key rather than hex. A null key
				// is quoted as an empty string.
				retConfig.wepKeys[0] = convertToQuotedString(mNetworkKey);
				retConfig.wepTxKeyIndex = 0;
			} else if (getSecurityFromResult(scanResult) == R.id.wifi_security_type_psk) { 		
				// WPA-WPA2
				if (getPskType(scanResult) == PskType.WPA_WPA2) {	
					// Mixed mode allows both the WPA and RSN protocols. The key is quoted, so
					// Android takes it as a passphrase.
					retConfig.preSharedKey = convertToQuotedString(mNetworkKey);
					retConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					retConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					retConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					retConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					retConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
				} else if (getPskType(scanResult) == PskType.WPA) {		
					// WPA
					retConfig.preSharedKey = convertToQuotedString(mNetworkKey);
					retConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					retConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					retConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				} else if (getPskType(scanResult) == PskType.WPA2) {	
					// WPA2
					retConfig.preSharedKey = convertToQuotedString(mNetworkKey);
					retConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					retConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					retConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					retConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
				}

				/*
				 * Don't have the complete information necessary to impact the ciphers (also I don't think they're needed?)
				 */
				if (scanResult.capabilities.contains("CCMP")) {		
					retConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
					retConfig.allowedPairwiseCiphers.set(3);
				}
				// A TKIP capability also sets CCMP, so the pairwise set includes CCMP whenever
				// either cipher is advertised.
				if (scanResult.capabilities.contains("TKIP")) {		
					retConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
					retConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				}


			}
		}
		return retConfig;
	}

	
	/**
	 * WEP is tested first, then PSK, then EAP, so a capabilities string naming several picks the
	 * earliest. For example, [WPA2-PSK-CCMP][ESS] gives psk, [WPA2-EAP-CCMP] gives eap and [ESS]
	 * gives none.
	 */
	private static int getSecurityFromResult(ScanResult result) {
		if (result.capabilities.contains("WEP")) {
			return R.id.wifi_security_type_wep;
		} else if (result.capabilities.contains("PSK")) {
			return R.id.wifi_security_type_psk;
		} else if (result.capabilities.contains("EAP")) {
			return R.id.wifi_security_type_eap;
		}
		return R.id.wifi_security_type_none;
	}
	
	/**
	 * These are substring tests, and WPA2-PSK does not contain WPA-PSK. So
	 * [WPA-PSK-TKIP][WPA2-PSK-CCMP] gives WPA_WPA2 and [WPA2-PSK-CCMP] alone gives WPA2. A PSK
	 * string with neither gives UNKNOWN, and the caller then sets no key.
	 */
	private static PskType getPskType(ScanResult result) {
		boolean wpa = result.capabilities.contains("WPA-PSK");
		boolean wpa2 = result.capabilities.contains("WPA2-PSK");
		if (wpa2 && wpa) {
			return PskType.WPA_WPA2;
		} else if (wpa2) {
			return PskType.WPA2;
		} else if (wpa) {
			return PskType.WPA;
		} else {
			return PskType.UNKNOWN;
		}
	}
	
	/*
	 * Will search the list of all configured networks, and return the first network config whose
	 * 	SSID matches the input desired SSID
	 */
	private int findExistingNetworkConfig(String ssid){
		// Returns -1 for null or empty input, a collected Context, or no match. The comparison is
		// exact, so the caller passes the quoted SSID.
		if (ssid != null && !ssid.isEmpty()) {
			WifiManager	wifiManager = null;
			Context context = mContextRef.get();
			if(context!=null) {
				wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			}
			if (wifiManager != null) {
				List<WifiConfiguration> currentConfigs = wifiManager.getConfiguredNetworks();
				if (currentConfigs == null) {
					currentConfigs = new ArrayList<WifiConfiguration>();
				}
				for(WifiConfiguration config : currentConfigs) {
					if(ssid.equals(config.SSID)) {
						return config.networkId;
					}
				}
			}
		}
		return -1;
	}
	
	/*
	 * wraps the argument in quotes.
	 */
	private static String convertToQuotedString(String string) {
		String strippedString;
		// Null is treated as empty, so the result is always wrapped in quotes; for example, abc
		// becomes "abc" with the quote characters included.
		if(string == null) {
			strippedString = "";
		}else{
			strippedString = string;
		}		 	
		return "\"" + strippedString + "\"";
	}
}
