/*
 * Joins the phone to one Wi-Fi network given by SSID and password, and can later undo the changes.
 * connect records which networks were enabled and which one was active, looks up any saved
 * configuration for the quoted SSID, registers a receiver for network-state and scan-result
 * broadcasts, and starts a scan. When the scan results contain the SSID, the receiver builds a
 * configuration from that result's security flags, adds or updates it, and enables it exclusively;
 * until the network is found it keeps rescanning. A network-state broadcast showing a connection
 * to the SSID unregisters the state receiver and reports SUCCESS. restore re-enables the saved
 * networks and either disables or removes the target configuration, depending on whether it
 * existed before connect.
 */
package com.hp.wifi.handover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.hp.wifi.connection.ConnectionCallback;
import com.hp.wifi.connection.ConnectionStrategy;
import com.hp.resources.AppResources.IntegerResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WifiConnection implements ConnectionStrategy {
    private static final String tag = WifiConnection.class.getSimpleName();

    private WeakReference<Context> contextRef;
    private ConnectionCallback callback;
    private WifiEventReceiver receiver;
    /**
     * Guards the state-receiver registration so stopListening unregisters only once; the scan
     * registration does not set it.
     */
    private boolean receiverRegistered;
    /**
     * Network ID that was active when connect ran, or -1 when Wi-Fi was not connected; restore
     * re-enables it first with disableOthers set.
     */
    private int savedNetworkId;
    /**
     * IDs of the configurations whose status was ENABLED at connect time; restore re-enables each
     * without disabling the others.
     */
    private List<Integer> savedNetworkIds;
    /**
     * ID of the target network's configuration, -1 until it is found or added; restore disables or
     * removes it.
     */
    private int currentNetworkId;
    /**
     * Start of the connection attempt, used only to log how long the join took.
     */
    private long connectStartTime;
    private String ssid;
    private String password;
    /**
     * True when a configuration for the SSID was saved before connect; the scan handler then
     * updates it in place, and restore only disables it instead of removing it.
     */
    private boolean networkPreexisting;

    public WifiConnection(Context context, String ssid, String password, ConnectionCallback callback) {

        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        this.receiver = new WifiEventReceiver();
        this.currentNetworkId = -1;
        this.savedNetworkId = -1;
        this.ssid = ssid;
        this.password = password;
        this.savedNetworkIds = new ArrayList<>();
        this.networkPreexisting = false;
    }

    /**
     * Returns the ID of the first saved configuration whose SSID equals targetSsid exactly. It
     * returns -1 for a null or empty target, a missing context or manager, or no match. Saved
     * SSIDs are compared as stored, so callers pass the quoted form, e.g. "Printer" including the
     * quotes.
     */
    private int findNetworkId(final String targetSsid) {
        int networkId = -1;
        if (targetSsid != null && !targetSsid.isEmpty()) {
            Context context = contextRef.get();
            WifiManager wifiManager = context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;
            if (wifiManager != null) {
                List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
                // getConfiguredNetworks can return null, so null is treated as an empty list and
                // the loop finds no match.
                if (existingConfigs == null) existingConfigs = new ArrayList<>();
                for (WifiConfiguration configuration : existingConfigs) {
                    if (targetSsid.equals(configuration.SSID)) {
                        networkId = configuration.networkId;
                        break;
                    }
                }
            }
        }
        return networkId;
    }

    /**
     * Builds a new configuration for the scanned network. It chooses key management, protocols and
     * ciphers from the security type in the scan's capabilities string, and uses the stored
     * password as the WEP key or pre-shared key. A null result yields a configuration with no SSID
     * set.
     */
    private WifiConfiguration buildConfiguration(ScanResult result) {
        WifiConfiguration configuration = new WifiConfiguration();
        if (result != null) {
            // The framework expects a plain SSID in double quotes, so Printer becomes "Printer".
            configuration.SSID = quoteSsid(result.SSID);
            if (result.BSSID != null && !result.BSSID.isEmpty()) {
                configuration.BSSID = result.BSSID;
            }
            configuration.status = WifiConfiguration.Status.ENABLED;
            configuration.priority = 1;
            // EAP networks match none of these branches and get only SSID, BSSID, status and
            // priority.
            if (getSecurityType(result) == IntegerResources.wifi_security_type_none) {
                // OPEN network, no security
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            } else if (getSecurityType(result) == IntegerResources.wifi_security_type_wep) {
                // WEP Network.
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                // Wrapping the password in quotes marks it as an ASCII key rather than hex digits.
                configuration.wepKeys[0] = quoteSsid(password);
                configuration.wepTxKeyIndex = 0;
            } else if (getSecurityType(result) == IntegerResources.wifi_security_type_psk) {
                // WPA Network.
                if (getWpaMode(result) == WpaMode.WPA_WPA2) {
                    configuration.preSharedKey = quoteSsid(password);
                    configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                } else if (getWpaMode(result) == WpaMode.WPA) {
                    configuration.preSharedKey = quoteSsid(password);
                    configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                } else if (getWpaMode(result) == WpaMode.WPA2) {
                    configuration.preSharedKey = quoteSsid(password);
                    configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                }
                // Ciphers are added from the capabilities string regardless of WPA mode; a PSK
                // network with neither WPA-PSK nor WPA2-PSK in it (UNKNOWN mode) gets only these
                // cipher bits and no key.
                if (result.capabilities.contains("CCMP")) {
                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    configuration.allowedPairwiseCiphers.set(3);
                }
                if (result.capabilities.contains("TKIP")) {
                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                }
            }
        }
        return configuration;

    }

    /**
     * Classifies by substring in the capabilities string, checking WEP, then PSK, then EAP, and
     * treating anything else as open; for example "[WPA2-PSK-CCMP][ESS]" gives the PSK type.
     */
    private static int getSecurityType(ScanResult scanResult) {
        int securityType;
        if (scanResult.capabilities.contains("WEP")) {
            securityType = IntegerResources.wifi_security_type_wep;
        } else if (scanResult.capabilities.contains("PSK")) {
            securityType = IntegerResources.wifi_security_type_psk;
        } else if (scanResult.capabilities.contains("EAP")) {
            securityType = IntegerResources.wifi_security_type_eap;
        } else {
            securityType = IntegerResources.wifi_security_type_none;
        }
        return securityType;
    }

    /**
     * Wraps a string in double quotes, with null treated as empty; used for both SSIDs and
     * passwords.
     */
    private static String quoteSsid(String ssidString) {
        if (ssidString == null) {
            ssidString = "";
        }
        return "\"" + ssidString + "\"";
    }

    /*package*/ enum WpaMode {
        UNKNOWN, WPA, WPA2, WPA_WPA2
    }

    /**
     * Both WPA-PSK and WPA2-PSK give WPA_WPA2, only one gives that version, and neither gives
     * UNKNOWN. "WPA2-PSK" does not contain "WPA-PSK" as a substring, so "[WPA2-PSK-CCMP]" alone
     * yields WPA2.
     */
    private static WpaMode getWpaMode(ScanResult result) {
        WpaMode wpaMode = WpaMode.UNKNOWN;
        boolean supportsPsk = result.capabilities.contains("WPA-PSK");
        boolean supportsPsk2 = result.capabilities.contains("WPA2-PSK");
        if (supportsPsk2 && supportsPsk) {
            wpaMode = WpaMode.WPA_WPA2;
        } else if (supportsPsk2) {
            wpaMode = WpaMode.WPA2;
        } else if (supportsPsk) {
            wpaMode = WpaMode.WPA;
        }
        return wpaMode;
    }

    /**
     * Registers for network-state broadcasts at most once while registered; the flag is set before
     * registering so stopListening knows to unregister.
     */
    private void registerStateReceiver() {
        Context context = contextRef.get();
        if (!receiverRegistered && context != null && receiver != null) {
            receiverRegistered = true;
            IntentFilter stateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(receiver, stateFilter);
        }
    }

    /**
     * Registers the same receiver for scan-result broadcasts; unlike the state registration, it is
     * not guarded by receiverRegistered, so it runs on each connect call.
     */
    private void registerScanReceiver() {
        Context context = contextRef.get();
        if (context != null && receiver != null) {
            IntentFilter scanFilter = new IntentFilter();
            scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(receiver, scanFilter);
        }
    }

    /**
     * Takes a snapshot of the Wi-Fi state that restore puts back: the active network ID when Wi-Fi
     * is connected (else -1), and the IDs of all configurations whose status is ENABLED. The list
     * is cleared first so a repeated connect does not keep stale IDs. CURRENT and DISABLED
     * configurations are not added to the list.
     */
    private void saveNetworkState() {
        Log.d(tag, "Saving Network State");
        List<WifiConfiguration> existingConfigs;
        Context context = contextRef.get();
        WifiManager wifiManager = context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;

        if (context != null && wifiManager != null && WifiUtils.isWifiConnected(context)) {
            if (wifiManager.getConnectionInfo() != null) {
                savedNetworkId = wifiManager.getConnectionInfo().getNetworkId();
            } else {
                savedNetworkId = -1;
            }
        } else {
            savedNetworkId = -1;
        }

        savedNetworkIds.clear();
        if (wifiManager != null) {
            existingConfigs = wifiManager.getConfiguredNetworks();
            if (existingConfigs == null) existingConfigs = new ArrayList<>();
            for (WifiConfiguration configuration : existingConfigs) {
                Log.d(tag, "ID: " + configuration.networkId + " Priority: " + configuration.priority +
                        " SSID: " + configuration.SSID + (configuration.status == WifiConfiguration.Status.CURRENT
                        ? " CURRENT" : configuration.status == WifiConfiguration.Status.ENABLED ? " ENABLED"
                        : " DISABLED"));

                if (WifiConfiguration.Status.ENABLED == configuration.status) {

                    savedNetworkIds.add(configuration.networkId);
                }
            }
        }
    }


    /**
     * Order matters. State is saved before any configuration changes, the state receiver is
     * registered before the scan starts, and the existing configuration is looked up before scan
     * results arrive so the receiver knows whether to update or add. The result arrives later
     * through the callback; a null SSID reports OK_NO_WIRELESS_INFO at once.
     */
    @Override
    public void connect() {
        Log.d(tag, "connect - WifiAP");
        if (this.ssid != null) {
            connectStartTime = System.currentTimeMillis();
            saveNetworkState();
            Context context = contextRef.get();
            WifiManager wifiManager = context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;

            registerStateReceiver();
            // Saved configurations store the SSID in quotes, so the lookup uses the quoted form.
            currentNetworkId = findNetworkId(quoteSsid(ssid));
            if (currentNetworkId != -1) {
                Log.d(tag,"connect - found existing config");
                networkPreexisting = true;
            }

            Log.d(tag, "connect - start scan");
            registerScanReceiver();

            if (wifiManager != null) {
                // The scan is asynchronous; its results arrive as SCAN_RESULTS_AVAILABLE_ACTION in
                // WifiEventReceiver, which performs the actual join.
                wifiManager.startScan();
            }
        } else if (callback != null) {
            callback.onStatus(HandoverStatus.OK_NO_WIRELESS_INFO);
        }
    }

    /**
     * Undoes connect. It re-enables the previously active network with disableOthers true, then
     * re-enables each previously enabled network without disabling others. Finally it disables a
     * pre-existing target configuration, or removes one this class added. With saved ID 3 and
     * enabled IDs [3, 5], network 3 is selected first and 5 becomes usable again.
     */
    @Override
    public void restore() {
        Log.d(tag, "Wireless AP restore");
        // Unregistering first keeps the state receiver from reacting to the network changes made
        // below.
        stopListening();


        WifiManager wifiManager = null;
        Context context = contextRef.get();
        if (context != null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        if (savedNetworkId != -1 && wifiManager != null) {
            wifiManager.enableNetwork(savedNetworkId, true);
        }

        for (Integer id : savedNetworkIds) {
            if (wifiManager != null) wifiManager.enableNetwork(id, false);
        }

        if (currentNetworkId != -1 && wifiManager != null) {
            if(networkPreexisting){
                wifiManager.disableNetwork(currentNetworkId);
            } else{
                wifiManager.removeNetwork(currentNetworkId);
            }
        }

        if (wifiManager != null) {
            // Persists the enable, disable and remove changes; the loop after it only logs the
            // resulting configurations.
            wifiManager.saveConfiguration();
            List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
            if (existingConfigs == null) existingConfigs = new ArrayList<>();
            for (WifiConfiguration configuration : existingConfigs) {
                Log.d(tag, "ID: " + configuration.networkId + " Priority: " + configuration.priority +
                        " SSID: " + configuration.SSID + (configuration.status == WifiConfiguration.Status.CURRENT
                        ? " CURRENT" : configuration.status == WifiConfiguration.Status.ENABLED ? " ENABLED"
                        : " DISABLED"));
            }
        }
    }

    @Override
    public void stopListening() {
        Context context = contextRef.get();
        if (receiverRegistered && context != null && receiver != null) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * Compares the stored SSID with the current one. WifiUtils returns the current SSID without
     * quotes, and only when Wi-Fi is connected, so a disconnected phone or a null stored SSID
     * gives false.
     */
    @Override
    public boolean isConnectedToTarget() {
        return (ssid != null && ssid.equals(WifiUtils.getCurrentSsid(contextRef.get())));
    }

    /**
     * Handles both broadcast types registered by connect: scan results drive the join, and
     * network-state changes detect success.
     */
    private class WifiEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(tag, "wifi event received");
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                Log.d(tag, "Scan Results");


                ConnectivityManager connMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                // When the active network is already Wi-Fi on the target SSID, the scan results
                // are ignored; otherwise they are searched for the target.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && networkInfo.isConnectedOrConnecting()
                        && WifiUtils.getCurrentSsid(context).equals(ssid)) {

                } else {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                    List<ScanResult> results = wifiManager.getScanResults();
                    boolean found = false;
                    // Takes the first scan result whose SSID equals the unquoted target exactly,
                    // since scan results report SSIDs without quotes.
                    for (ScanResult result : results) {
                        if (result.SSID.equals(ssid)) {
                            WifiConfiguration newConfiguration = buildConfiguration(result);
                            Log.d(tag, "Desired network found: " + ssid + ", attempting connection...");

                            // A pre-existing configuration is overwritten in place, and the ID
                            // from updateNetwork replaces currentNetworkId. Otherwise a new
                            // configuration is added only if none was added on an earlier scan, so
                            // repeated scan broadcasts do not add duplicates.
                            if (networkPreexisting) {
                                newConfiguration.networkId = currentNetworkId;
                                currentNetworkId = wifiManager.updateNetwork(newConfiguration);
                            } else if (currentNetworkId == -1) {
                                currentNetworkId = wifiManager.addNetwork(newConfiguration);
                            }
                            // disableOthers true makes the target the only enabled network so the
                            // phone moves to it; restore re-enables the saved networks later.
                            wifiManager.enableNetwork(currentNetworkId, true);
                            wifiManager.saveConfiguration();
                            found = true;

                            break;
                        }
                    }
                    // If the target was missing, or addNetwork/updateNetwork returned -1, another
                    // scan is started, so each scan result triggers a new one until the target is
                    // configured.
                    if (!found || currentNetworkId == -1) {
                        Log.e(tag, "required network not found");
                        wifiManager.startScan();
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                if (intent.getExtras() != null) {
                    NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        Log.d(tag, "Network State Changed: " + networkInfo.getState());
                        // Success needs a Wi-Fi network in CONNECTED state whose current SSID
                        // equals the target; connections to other networks during the switch are
                        // ignored.
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (networkInfo.isConnected()) {
                                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                    Log.d(tag, "Comparing SSID's for match: need(" + ssid + ") got("
                                            + WifiUtils.getCurrentSsid(context) + ")");
                                    if (ssid != null && ssid.equals(WifiUtils.getCurrentSsid(context))) {
                                        // Unregistering before reporting keeps later state
                                        // changes, including those from restore, from triggering a
                                        // second SUCCESS.
                                        stopListening();
                                        if (callback != null) {
                                            long elapsedTime = System.currentTimeMillis() - connectStartTime;
                                            // Whole seconds, truncated: 2750 ms logs as 2 seconds.
                                            long timeInSeconds = elapsedTime / 1000L;
                                            Log.i(tag, "Connection duration connected: " + timeInSeconds + " seconds");
                                            callback.onStatus(HandoverStatus.SUCCESS);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
