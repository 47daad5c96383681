/*
 * Connects this device to printer peers over Wi-Fi Direct through the platform WifiP2pManager, and
 * passes the NFC connect and disconnect requests to an app service by intent. connect and
 * disconnect move a small state machine, mState, through discovery, cancel or group removal, and
 * connection. WiFiDirectBroadcastReceiver advances that machine from system broadcasts, and a
 * timer restarts discovery every 15 seconds while the target peer has not been seen. The cached
 * WifiP2pActionListener learns the outcome on failure, on disconnection, or when PrintersManager
 * reports a Wi-Fi Direct printer as current through update. Connection state, the peer list and
 * the collected printer map are static and shared by all instances; the pending target, the
 * channel and the timer belong to one instance. Broadcasts and PrintersManager updates reach an
 * instance only between wifiP2pOnResume and wifiP2pOnPause.
 */
package com.hp.android.print.wifip2p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.nfc.OnAppSelectTouchedPrinterListener;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.printer.manager.PrintersUpdate;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.ThreadUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.WifiUtils;
import com.hp.eprint.utils.InternetController;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Observer of PrintersManager, so update can finish a pending connect once the connected printer
 * becomes the current one.
 */
public class WifiP2pHelper implements Observer {

    /**
     * The helper's own failure reasons, all negative. They travel through the same onFailure paths
     * as the framework's reason codes, and reasonString labels both kinds.
     */
    public static final int CONNECTION_FAILURE = -2;
    public static final int NO_COMMUNICATION = -1;
    public static final int WIRELESS_DIRECT_CONFLICT = -3;

    // Interval before peer discovery is restarted, in milliseconds
    public static final int WIFI_DIRECT_DISCOVERY_TIMEOUT_LENGTH = 15000;

    /**
     * Log tag for every message in this class, including those from the nested and inner classes.
     */
    private static final String TAG = WifiP2pHelper.class.getName();

    private static final String NAME = WifiP2pHelper.class.getSimpleName();
    /**
     * Shared by all instances. The p2p channel and both broadcast receivers deliver their
     * callbacks on this looper, so the state changes they make run on its thread and not on the UI
     * thread.
     */
    private static final Looper mLooper = ThreadUtils.getLooper("$" + NAME);

    /**
     * Upper-case prefix that a peer's primaryDeviceType must start with before isPrinterPeer
     * accepts it.
     */
    private static final String PRINTER_PREFIX = "3-0050F204-";

    // Special case for HP printers
    private static final String HP_PRINTER_PREFIX_0 = "DIRECT-XX-HP ";
    /**
     * Name prefixes compared in isPrinterPeer after characters 7 and 8 of the device name are
     * replaced with "XX" and the name is upper-cased, so any two characters in that position
     * match.
     */
    private static final String HP_PRINTER_PREFIX_1 = "DIRECT>XX-HP ";

    // Persistent state
    private static HashMap<String, WifiP2pDevice> mWifiP2pPrinterList = new HashMap<String, WifiP2pDevice>();
    /**
     * Last peer list received from the framework, or null. It is replaced whole on every update,
     * unlike mWifiP2pPrinterList, which only grows.
     */
    private static WifiP2pDeviceList mWifiP2pDeviceList = null;
    /**
     * True only while updateCurrentSsid has accepted the connected peer; mConnectedAddress and
     * mConnectedName are set and cleared together with it.
     */
    private static boolean isConnected = false;
    /**
     * Set by sendConnect and cleared by disconnectFromNetwork, so a DISCONNECT intent is only sent
     * after a CONNECT intent.
     */
    private static boolean mHasChangedNetworks = false;
    private static String mConnectedAddress = null;
    private static String mConnectedName = null;
    /**
     * Static, so every instance and the DiscoveryTimeoutTask read and write the same connection
     * state.
     */
    private static State mState = State.INITIAL;

    // Cache state
    private String mConnectingAddress = null;
    /**
     * Name passed to connect. updateCurrentSsid adopts it as mConnectedName when the connected
     * peer's address matches mConnectingAddress, so the caller's name wins over the device name.
     */
    private String mConnectingName = null;
    /**
     * Raw WPS pin from connect, or null. It is quoted with WifiUtils.quotedText only when copied
     * into mConfig.
     */
    private String mConnectingPassword = null;
    /**
     * Listener of the pending connect. The ...AndReset methods notify it and then clear it.
     */
    private WifiP2pActionListener mConnectingActionListener = null;
    /**
     * Pending timeout task, or null when none is scheduled.
     */
    private DiscoveryTimeoutTask mDiscoveryTimeoutTask;

    private Context mContext = null;
    /**
     * Used only to run UI work and show the connecting dialog; null disables both.
     */
    private Activity mActivity = null;
    private OnAppSelectTouchedPrinterListener mOnAppSelectTouchedPrinter = null;

    /**
     * Extras of the last requestConnect, reused by requestRetry and sendConnect.
     */
    private Bundle mBundle = null;
    private WifiP2pHelperManager mManager = null;
    private Channel mChannel = null;
    /**
     * Target config of the current connect. In WAITING_FOR_DISCOVERY it is retargeted in place,
     * and updateAndConnectIfNeeded later passes it to WifiP2pManager.connect.
     */
    private WifiP2pConfig mConfig = null;
    /**
     * Set when connect is called for a new address while a connect to another address is under
     * way. Once the group forms, the connected path replays connect with the cached target.
     */
    private boolean mSwitchTargets = false;

    // Retrieved at runtime
    private WifiP2pInfo mInfo = null;
    /**
     * This device's own Wi-Fi Direct record from THIS_DEVICE_CHANGED. Its status gates
     * updateCurrentSsid, connect, disconnect and update.
     */
    private WifiP2pDevice mDevice = null;

    private PrintersManager mPrintersManager = null;
    /**
     * One Timer, and so one timer thread, per helper. DiscoveryTimeoutTask runs on it, not on
     * mLooper.
     */
    private Timer mDiscoveryTimer = new Timer();

    private WifiP2pBroadcastCallback mWiFiDirectBroadcastCallback = null;

    private IntentFilter mWiFiDirectBroadcastFilter = null;
    private WiFiDirectBroadcastReceiver mWiFiDirectBroadcastReceiver = null;

    private IntentFilter mPrinterNotFoundFilter = null;
    private PrinterNotFoundReceiver mPrinterNotFoundReceiver = null;

    private WifiP2pConnectingDialog mWifiP2pConnectingDialog = null;
    private OnDismissListener mOnDismissListener = null;

    /**
     * Constructor.
     *
     * @param activity             Activity used to show dialogs and run UI updates.
     * @param wiFiDirectBroadcastCallback Callback notified of received Wi-Fi Direct broadcasts.
     */
    public WifiP2pHelper(Activity activity, WifiP2pBroadcastCallback wiFiDirectBroadcastCallback) {
        Log.d(TAG, "::WifiP2pHelper");
        // The application context registers the receivers and starts services, so those do not
        // depend on the activity's lifetime.
        mContext = EprintApplication.getAppContext();
        mActivity = activity;
        mWiFiDirectBroadcastCallback = wiFiDirectBroadcastCallback;
        mWiFiDirectBroadcastFilter = new IntentFilter();
        mWiFiDirectBroadcastFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        mWiFiDirectBroadcastFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        mWiFiDirectBroadcastFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        mWiFiDirectBroadcastFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        mWiFiDirectBroadcastReceiver = new WiFiDirectBroadcastReceiver();
        // The action and category must match what the connect service broadcasts.
        // PrinterNotFoundReceiver is registered with this filter only while the connecting dialog
        // is up.
        mPrinterNotFoundFilter = new IntentFilter("com.hpeprint.intent.action.PRINTER_NOT_FOUND");
        mPrinterNotFoundFilter.addCategory("com.hpeprint.intent.category.WIFIP2P");
        // mPrintersManager is only set when the helper is built on the UI thread. Otherwise it
        // stays null, and wifiP2pOnResume, wifiP2pOnPause and update all use it.
        if (UiUtils.isRunningOnUiThread()) {
            mPrintersManager = PrintersManager.getInstance();
        } else {
            Log.w(TAG, "Not running on UI thread", new Exception());
        }
    }

    /**
     * True between a CONNECT intent from sendConnect and the next disconnectFromNetwork.
     */
    public static boolean hasChangedNetworks() {
        Log.d(TAG, "::hasChangedNetworks: " + mHasChangedNetworks);
        return mHasChangedNetworks;
    }

    public static boolean isWifiP2pConnected() {
        return isConnected;
    }

    // TODO ADDRESS cleanup these public static methods
    public static String getCurrentAddress() {
        return mConnectedAddress;
    }

    public static String getCurrentName() {
        return mConnectedName;
    }

    /**
     * Clears only the static connected fields. mState is left for the caller to set.
     */
    private void setDisconnected() {
        Log.d(TAG, "::setDisconnected");
        isConnected = false;
        mConnectedName = null;
        mConnectedAddress = null;
    }

    /**
     * Stores the new peer list, then settles which peer this device is connected to. It needs a
     * list and this device in CONNECTED state, and looks only at the first CONNECTED peer in the
     * list. Preference order: the address already accepted is kept; the address of the pending
     * connect takes the caller's name; any printer peer takes its own name; any other peer clears
     * the connection. Example: the pending target is "aa:bb", and peers [phone AVAILABLE, "aa:bb"
     * CONNECTED] give mConnectedAddress "aa:bb" with mConnectingName.
     */
    private void updateCurrentSsid(WifiP2pDeviceList peers) {
        Log.d(TAG, "::updateCurrentSsid");
        setWifiP2pDeviceList(peers);
        if ((mWifiP2pDeviceList == null) || (mDevice == null)
                || (mDevice.status != WifiP2pDevice.CONNECTED)) {
            Log.d(TAG, "No SSID data: is mWifiP2pDeviceList null=" + (mWifiP2pDeviceList == null)
                    + ", is mDevice null=" + (mDevice == null));
            setDisconnected();
        } else {
            // Attempt to update to the new SSID based on the cached value
            // (manually selected by user or auto-reconnected) if available.
            // If not, take the first printer available if it's unique.
            for (WifiP2pDevice device : mWifiP2pDeviceList.getDeviceList()) {
                if (device.status == WifiP2pDevice.CONNECTED) {

                    if ((mConnectedAddress != null) && (mConnectedAddress.equals(device.deviceAddress))) {
                        Log.d(TAG, "Already updated SSID to: " + mConnectedName + "@"
                                + mConnectedAddress);
                        return;
                    }
                    if ((mConnectingAddress != null) && (mConnectingAddress.equals(device.deviceAddress))) {
                        isConnected = true;
                        mConnectedName = mConnectingName;
                        mConnectedAddress = mConnectingAddress;
                        Log.d(TAG, "Updating SSID to cached: " + mConnectedName + "@"
                                + mConnectedAddress);
                        return;
                    }
                    if (isPrinterPeer(device)) {
                        isConnected = true;
                        mConnectedName = device.deviceName;
                        mConnectedAddress = device.deviceAddress;
                        Log.d(TAG, "Updating SSID to: " + mConnectedName + "@"
                                + mConnectedAddress);
                        return;
                    }
                    isConnected = false;
                    mConnectedName = null;
                    mConnectedAddress = null;
                    Log.w(TAG, "Ignoring unknown SSID connected: " + device.deviceName + "@"
                            + device.deviceAddress);
                    return;
                }
            }
            // Reached when this device says CONNECTED but no peer in the list does.
            isConnected = false;
            mConnectedName = null;
            mConnectedAddress = null;
            Log.w(TAG, "Connected SSID not found");
        }
    }

    /**
     * Replaces the shared peer list, and adds each printer peer to mWifiP2pPrinterList keyed by
     * device address. A null list clears mWifiP2pDeviceList but leaves the printer map as it is.
     */
    public static void setWifiP2pDeviceList(WifiP2pDeviceList peers) {
        Log.d(TAG, "::setWifiP2pDeviceList");
        Log.d(TAG,
                "Number of Wi-Fi Direct devices found: "
                        + ((mWifiP2pDeviceList == null) ? 0 : mWifiP2pDeviceList.getDeviceList()
                        .size()));
        if (peers == null) {
            mWifiP2pDeviceList = null;
            Log.d(TAG, "New WifiP2p Device List is null");
        } else {
            mWifiP2pDeviceList = peers;
            for (WifiP2pDevice device : mWifiP2pDeviceList.getDeviceList()) {
                if (isPrinterPeer(device)) {
                    // An address already present keeps its first WifiP2pDevice object, so that
                    // entry's status can lag the newest peer list.
                    if (!mWifiP2pPrinterList.containsKey(device.deviceAddress)) {
                        mWifiP2pPrinterList.put(device.deviceAddress, device);
                    }
                }
            }
            Log.d(TAG, "Number of HP printers found: " + mWifiP2pPrinterList.size());
        }
    }

    /**
     * Returns null when no list has been received yet.
     */
    public static WifiP2pDeviceList getWifiP2pDeviceList() {
        if (mWifiP2pDeviceList == null) {
            Log.d(TAG, "Getting an empty device list");
            return null;
        } else {
            return mWifiP2pDeviceList;
        }
    }

    /**
     * Returns the first AVAILABLE printer peer, or null. Any peer in CONNECTED or INVITED state
     * makes it return null at once, whether that peer comes before or after the match. Example:
     * [printer AVAILABLE, phone CONNECTED] gives null, while [phone AVAILABLE, printer AVAILABLE]
     * gives the printer.
     */
    public static WifiP2pDevice getFirstWifiP2pPrinterAvailable() {
        Log.d(TAG, "::getFirstWifiP2pPrinterAvailable: state=" + mState);
        WifiP2pDevice result = null;
        if (mWifiP2pDeviceList != null) {
            for (WifiP2pDevice device : mWifiP2pDeviceList.getDeviceList()) {
                if ((result == null) && (WifiP2pHelper.isPrinterPeer(device))
                        && (device.status == WifiP2pDevice.AVAILABLE)) {
                    // TODO ADDRESS this function should collect all available printers and return null for more than one
                    // TODO ADDRESS only do this if it's from a user initiated action otherwise just connect to the
                    // -- last heard from peer
                    result = device;
                } else if ((device.status == WifiP2pDevice.CONNECTED)
                        || (device.status == WifiP2pDevice.INVITED)) {
                    Log.d(TAG, "Invalid peer state to get first printer available: " + device.status);
                    return null;
                }
            }
            Log.d(TAG, "First printer available: " + result);
        } else {
            Log.d(TAG, "Empty peer list");
        }
        return result;
    }

    /**
     * True if any printer peer in the last list has exactly this status. With no list it returns
     * false.
     */
    public static boolean hasPrinterWithStatus(int status) {
        Log.d(TAG, "::hasPeerInState: " + status);
        boolean result = false;
        if (mWifiP2pDeviceList != null) {
            for (WifiP2pDevice device : mWifiP2pDeviceList.getDeviceList()) {
                if ((WifiP2pHelper.isPrinterPeer(device)) && (device.status == status)) {
                    Log.d(TAG, "Peer found: " + device);
                    return true;
                }
            }
            Log.d(TAG, "Peer not found");
        } else {
            Log.d(TAG, "Empty peer list");
        }
        return result;
    }

    /**
     * Returns null instead of an empty map. Otherwise it returns the live static map, not a copy,
     * so changes made by callers are seen by the helper.
     */
    public static HashMap<String, WifiP2pDevice> getWifiP2pPrinterList() {
        Log.d(TAG, "::getWifiP2pPrinterList");
        if (mWifiP2pPrinterList.size() <= 0) {
            Log.d(TAG, "Empty WiFi Direct printer list");
            return null;
        } else {
            return mWifiP2pPrinterList;
        }
    }

    /**
     * A peer counts as a printer when its primaryDeviceType starts with PRINTER_PREFIX and its
     * masked name starts with one of the two name prefixes. Example: "direct-ab-HP Laser" becomes
     * "DIRECT-XX-HP LASER" and matches HP_PRINTER_PREFIX_0. Names shorter than the prefix (13
     * characters) are rejected before the substring calls, which need at least 9 characters.
     */
    public static boolean isPrinterPeer(WifiP2pDevice device) {
        Log.d(TAG, "::isPrinterPeer");
        boolean result = false;
        if (device.deviceName.length() < HP_PRINTER_PREFIX_0.length()) {
            Log.d(TAG, "Device name '" + device.deviceName + "' is too short");
        } else {
            String deviceName = device.deviceName.substring(0, 7) + "XX"
                    + device.deviceName.substring(9);
            deviceName = deviceName.toUpperCase(Locale.getDefault());
            // Both checks upper-case with the default locale, so case differences in the type or
            // the name do not matter.
            if ((device.primaryDeviceType.toUpperCase(Locale.getDefault()).startsWith(PRINTER_PREFIX))
                    && ((deviceName.startsWith(HP_PRINTER_PREFIX_0)) || (deviceName
                    .startsWith(HP_PRINTER_PREFIX_1)))) {
                result = true;
            }
            Log.d(TAG, "Reformatting '" + device.deviceName + "' to '" + deviceName
                    + "' and returning " + result);
        }
        return result;
    }

    /**
     * Resume.
     */
    public void wifiP2pOnResume() {
        Log.d(TAG, "::wifiP2pOnResume");
        checkCommunication();
        // The Handler on mLooper makes onReceive run on that looper's thread.
        mContext.registerReceiver(mWiFiDirectBroadcastReceiver, mWiFiDirectBroadcastFilter, null,
                new Handler(mLooper));
        mPrintersManager.addObserver(this);
    }

    /**
     * Pause.
     */
    public void wifiP2pOnPause() {
        Log.d(TAG, "::wifiP2pOnPause");
        mPrintersManager.deleteObserver(this);
        try {
            mContext.unregisterReceiver(mWiFiDirectBroadcastReceiver);
        } catch (RuntimeException e) {
            Log.d(TAG, "Unable to ungegister the receiver");
        }
    }

    /**
     * DISABLED: p2p is off or the channel was lost. CONNECTING: connect is under way or a connect
     * was issued. WAITING_FOR_DISCOVERY: waiting for the target peer to appear.
     * WAITING_FOR_DISCONNECTION: removing the old group before a new target. DISCONNECTING,
     * DISCONNECTED: result of disconnect.
     */
    private enum State {
        DISABLED, INITIAL, CONNECTING, WAITING_FOR_DISCOVERY, WAITING_FOR_DISCONNECTION, CONNECTED, DISCONNECTING, DISCONNECTED
    }

    /**
     * Setting the same state again only logs, so repeated calls are harmless.
     */
    private void setState(State state) {
        if (mState.equals(state)) {
            Log.d(TAG, "::setState: Already " + mState);
        } else {
            Log.d(TAG, "::setState: " + mState + " => " + state);
            mState = state;
        }
    }

    /**
     * Creates the manager and channel on first use, or after onChannelDisconnected nulled the
     * channel. It returns true only when both exist and mState is not DISABLED. Making a new
     * channel resets mState to INITIAL, so the DISABLED left by a lost channel is cleared on the
     * next call. A p2p-disabled broadcast keeps this false until an enabled broadcast arrives.
     */
    private boolean checkCommunication() {
        boolean result = false;
        if ((mManager == null) || (mChannel == null)) {
            Log.d(TAG, "No channel");
            setState(State.INITIAL);
            mManager = new WifiP2pHelperManager(mContext);
            mChannel = mManager.initialize(mContext, mLooper, new ChannelListener() {
                // Runs on mLooper when the framework drops the channel. Nulling mChannel makes the
                // next checkCommunication initialize a new one.
                public void onChannelDisconnected() {
                    // TODO ADDRESS restart monitor process
                    Log.d(TAG, "::onChannelDisconnected");
                    setState(State.DISABLED);
                    mChannel = null;
                }
            });
        }
        if (mManager == null) {
            Log.d(TAG, "No manager");
        } else if (mChannel == null) {
            Log.d(TAG, "No channel");
        } else if (State.DISABLED.equals(mState)) {
            Log.d(TAG, "Communication disabled");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Completes the pending connect or disconnect. The bundle is the current printer from update,
     * or null after a disconnection.
     */
    private void notifySuccessAndReset(Bundle bundle) {
        Log.d(TAG, "::notifySuccessAndReset");
        notifySuccess(mConnectingActionListener, bundle);
        mConnectingActionListener = null;
    }

    private void notifySuccess(WifiP2pActionListener listener, Bundle bundle) {
        Log.d(TAG, "::notifySuccess");
        if (listener != null) {
            listener.onSuccess(bundle);
        }
    }

    /**
     * Reports failure of the pending request and clears it. The WifiP2pActionListener overload
     * also resets mState to INITIAL. It then starts a plain discovery with no listener, so the
     * peer list keeps refreshing.
     */
    private void notifyFailureAndReset(int reason) {
        Log.d(TAG, "::notifyFailureAndReset");
        notifyFailure(mConnectingActionListener, reason);
        mConnectingActionListener = null;
        mManager.discoverPeers(mChannel, null);
    }

    /**
     * Overload for framework ActionListener callers such as discoverPeers. Unlike the
     * WifiP2pActionListener overload, it leaves mState unchanged.
     */
    private void notifyFailure(ActionListener listener, int reason) {
        Log.d(TAG, "::notifyFailure:0");
        if (listener != null) {
            listener.onFailure(reason);
        }
    }

    /**
     * Java picks this overload by the static listener type. Every caller passing a
     * WifiP2pActionListener, even a null one, resets mState to INITIAL.
     */
    private void notifyFailure(WifiP2pActionListener listener, int reason) {
        Log.d(TAG, "::notifyFailure:1");
        setState(State.INITIAL);
        if (listener != null) {
            listener.onFailure(reason);
        }
    }

    /**
     * For BUSY or the helper's CONNECTION_FAILURE, cancels any pending connect so the framework
     * can accept the next request. Other reasons change nothing.
     */
    private void handleBusy(int reason) {
        Log.d(TAG, "::handleBusy");
        if ((reason == WifiP2pManager.BUSY) || (reason == CONNECTION_FAILURE)) {
            mManager.cancelConnect(mChannel, null);
        }
    }

    /**
     * Without a usable channel the listener gets NO_COMMUNICATION at once, and the framework is
     * not called.
     */
    public void discoverPeers(ActionListener listener) {
        Log.d(TAG, "::discoverPeers");
        if (checkCommunication() == false) {
            notifyFailure(listener, NO_COMMUNICATION);
        } else {
            mManager.discoverPeers(mChannel, listener);
        }
    }

    /**
     * Without a usable channel the listener is called with a null list, so callers must handle
     * null peers.
     */
    public void requestPeers(PeerListListener listener) {
        Log.d(TAG, "::requestPeers");
        if (checkCommunication() == false) {
            if (listener != null) {
                listener.onPeersAvailable(null);
            }
        } else {
            mManager.requestPeers(mChannel, listener);
        }
    }

    @SuppressLint("NewApi")
    public void stopPeerDiscovery() {
        Log.d(TAG, "::stopPeerDiscovery");
        // WifiP2pManager.stopPeerDiscovery exists only from Jelly Bean, hence the version check
        // that the NewApi suppression relies on. On older versions discovery is left running.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                && (checkCommunication() == true)) {
            mManager.stopPeerDiscovery(mChannel, null);
        }
    }

    /**
     * Starts or retargets a connection to the peer at bssid. The cached target is always replaced,
     * and the action then depends on mState. WAITING_FOR_DISCOVERY: edit mConfig, and the next
     * peer update connects to the new address. CONNECTING: a different address sets mSwitchTargets
     * and is replayed after the group forms. Any other state: build a fresh config, then cancel an
     * invitation, remove an existing group, or go straight to discovery. The listener fires later,
     * from a broadcast, update or failure path.
     */
    public void connect(String ssid, String bssid, String wpsPin,
                        WifiP2pActionListener listener) {
        Log.d(TAG, "::connect: state=" + mState);
        if (checkCommunication() == false) {
            notifyFailure(listener, NO_COMMUNICATION);
        } else {
            mConnectingName = ssid;
            mConnectingAddress = bssid;
            mConnectingPassword = wpsPin;
            mConnectingActionListener = listener;
            Log.d(TAG, "Connecting to: " + mConnectingName + "@" + mConnectingAddress);
            // TODO ADDRESS WifiP2pDevice.FAILED
            // TODO ADDRESS analyze transient states
            if (mState.equals(State.WAITING_FOR_DISCOVERY)) {
                Log.d(TAG, "Device is already connecting, target switched");
                // mConfig already exists here, because this state is only entered after the else
                // branch below has built it.
                mConfig.deviceAddress = mConnectingAddress;
                // The pin is cleared when the new target has none, so the old target's pin is not
                // reused.
                mConfig.wps.pin = (mConnectingPassword != null)
                        ? WifiUtils.quotedText(mConnectingPassword) : null;
            } else if (mState.equals(State.CONNECTING)) {
                if (mConnectingAddress.equals(mConfig.deviceAddress)) {
                    Log.d(TAG, "Device is already connecting, but it's the same target: "
                            + mConfig.deviceAddress + " => " + mConnectingAddress);
                } else {
                    Log.d(TAG, "Device is already connecting, preparing target switch: "
                            + mConfig.deviceAddress + " => " + mConnectingAddress);
                    // mConfig keeps the old address, so the current attempt goes on; the new
                    // target is taken from the mConnecting fields when connect is replayed.
                    mSwitchTargets = true;
                }
            } else {
                setState(State.CONNECTING);
                mConfig = new WifiP2pConfig();
                // Push-button setup is set first, and the quoted pin is added only when one was
                // given.
                mConfig.wps.setup = WpsInfo.PBC;
                if (mConnectingPassword != null) {
                    mConfig.wps.pin = WifiUtils.quotedText(mConnectingPassword);
                }
                mConfig.deviceAddress = mConnectingAddress;
                // A pending invitation from this device is cancelled before discovering; a failed
                // cancel fails the whole connect.
                if ((mDevice != null) && (mDevice.status == WifiP2pDevice.INVITED)) {
                    Log.d(TAG, "Device has an invited printer");
                    mManager.cancelConnect(mChannel, new ActionListener() {
                        public void onFailure(int reason) {
                            Log.d(TAG, "::cancelConnect:onFailure = " + reasonString(reason));
                            notifyFailureAndReset(reason);
                        }

                        public void onSuccess() {
                            Log.d(TAG, "::cancelConnect:onSuccess");
                            // Only after a successful cancel does discovery start, and the
                            // WAITING_FOR_DISCOVERY loop then waits for the target peer.
                            discoverPeersForConnection(discoverActionListener);
                        }
                    });
                } else if (((mDevice != null) && (mDevice.status == WifiP2pDevice.CONNECTED))
                        || (hasPrinterWithStatus(WifiP2pDevice.CONNECTED))) {
                    Log.d(TAG, "Device is connected to a printer");
                    mManager.removeGroup(mChannel, new ActionListener() {
                        public void onFailure(int reason) {
                            Log.d(TAG, "::removeGroup:onFailure = " + reasonString(reason));
                            handleBusy(reason);
                            notifyFailureAndReset(reason);
                        }

                        public void onSuccess() {
                            Log.d(TAG, "::removeGroup:onSuccess");
                            // Discovery is not started here. The DISCONNECTED connection-changed
                            // broadcast sees WAITING_FOR_DISCONNECTION and starts it.
                            setState(State.WAITING_FOR_DISCONNECTION);
                        }
                    });
                } else {
                    // No group or invitation, so the helper goes straight to discovery.
                    discoverPeersForConnection(discoverActionListener);
                }
            }
        }
    }

    // TODO ADDRESS free up resources
    public void disconnect() {
        Log.d(TAG, "::disconnect: " + mDevice);
        if (checkCommunication() == false) {
            Log.d(TAG, "No channel");
        } else if ((mDevice != null) && (mDevice.status == WifiP2pDevice.INVITED)) {
            setState(State.DISCONNECTING);
            mManager.cancelConnect(mChannel, new ActionListener() {
                public void onFailure(int reason) {
                    Log.d(TAG, "::cancelConnect:onFailure = " + reasonString(reason));
                    removeGroup();
                }

                public void onSuccess() {
                    Log.d(TAG, "::cancelConnect:onSuccess");
                    removeGroup();
                }
            });
        } else {
            removeGroup();
        }
    }

    /**
     * Sets DISCONNECTING before the async call, so the connection-changed broadcast that follows
     * is read as the end of a disconnect.
     */
    private void removeGroup() {
        Log.d(TAG, "::removeGroup");
        setState(State.DISCONNECTING);
        mManager.removeGroup(mChannel, new ActionListener() {
            public void onFailure(int reason) {
                Log.d(TAG, "::removeGroup:onFailure = " + reasonString(reason));
                handleBusy(reason);
            }

            public void onSuccess() {
                Log.d(TAG, "::removeGroup:onSuccess");
            }
        });
    }

    /**
     * Sends a DISCONNECT intent to the connect service only after sendConnect set the flag. The
     * flag is cleared first, so repeated calls send at most one intent per connect. It returns
     * true in every case.
     */
    public boolean disconnectFromNetwork() {
        Log.d(TAG, "::disconnectFromNetwork");
        if (mHasChangedNetworks) {
            mHasChangedNetworks = false;
            requestDisconnect();
        }
        return true;
    }

    /**
     * Linear scan by exact device address string.
     */
    private boolean hasPeer(String bssid, WifiP2pDeviceList peers) {
        Log.d(TAG, "::hasPeer");
        for (WifiP2pDevice device : peers.getDeviceList()) {
            if (bssid.equals(device.deviceAddress)) {
                Log.d(TAG, "Peer found: " + device);
                return true;
            }
        }
        return false;
    }

    /**
     * Enters WAITING_FOR_DISCOVERY, starts discovery and re-arms the timeout. Stopping before
     * starting leaves at most one timeout task scheduled. The connect itself happens later, in
     * updateAndConnectIfNeeded, when the target shows up in a peer list.
     */
    private void discoverPeersForConnection(ActionListener listener) {
        setState(State.WAITING_FOR_DISCOVERY);
        mManager.discoverPeers(mChannel, discoverActionListener);
        stopDiscoveryTimeoutTimer();
        startDiscoveryTimeoutTimer();
    }

    /**
     * The task fires once after WIFI_DIRECT_DISCOVERY_TIMEOUT_LENGTH (15000 ms) and reschedules
     * itself through this method while discovery is still pending.
     */
    private void startDiscoveryTimeoutTimer() {
        Log.d(TAG, "::startDiscoveryTimeoutTimer");
        mDiscoveryTimeoutTask = new DiscoveryTimeoutTask(this);
        mDiscoveryTimer.schedule(mDiscoveryTimeoutTask, WIFI_DIRECT_DISCOVERY_TIMEOUT_LENGTH);
    }

    /**
     * Cancelling a task that already ran or was already cancelled has no effect, so this is
     * harmless in any state.
     */
    private void stopDiscoveryTimeoutTimer() {
        Log.d(TAG, "::stopDiscoveryTimeoutTimer");
        if (mDiscoveryTimeoutTask != null) {
            mDiscoveryTimeoutTask.cancel();
            mDiscoveryTimeoutTask = null;
        }
    }

    // TODO ADDRESS these should be sent by the activity?
    private void broadcastPrinterConnected() {
        Log.d(TAG, "::broadcastPrinterConnected");
        Intent intent = new Intent("com.hpeprint.intent.action.PRINTER_CONNECTED");
        intent.addCategory("com.hpeprint.intent.category.WIFIP2P");
        mContext.sendBroadcast(intent);
    }

    private void broadcastPrinterDisconnected() {
        Log.d(TAG, "::broadcastPrinterDisconnected");
        Intent intent = new Intent("com.hpeprint.intent.action.PRINTER_DISCONNECTED");
        intent.addCategory("com.hpeprint.intent.category.WIFIP2P");
        mContext.sendBroadcast(intent);
    }

    // TODO ADDRESS Needs to be removed
    private void updateAndConnectIfNeeded(WifiP2pDeviceList peers) {
        Log.d(TAG, "::updateAndConnectIfNeeded");
        updateCurrentSsid(peers);
        if ((State.WAITING_FOR_DISCOVERY.equals(mState))
                && (hasPeer(mConfig.deviceAddress, peers))) {
            setState(State.CONNECTING);
            mManager.connect(mChannel, mConfig, connectActionListener);
        }
    }

    /**
     * Shared by all discovery started for a connect. Failure aborts the pending connect; success
     * needs no action because results come by broadcast.
     */
    private ActionListener discoverActionListener = new ActionListener() {
        public void onFailure(int reason) {
            Log.d(TAG, "::discoverActionListener:onFailure = " + reasonString(reason));
            handleBusy(reason);
            notifyFailureAndReset(reason);
        }

        public void onSuccess() {
            Log.d(TAG, "::discoverActionListener:onSuccess");
        }
    };

    /**
     * connect success only means the request was accepted. The group forming is reported by
     * WIFI_P2P_CONNECTION_CHANGED_ACTION.
     */
    private ActionListener connectActionListener = new ActionListener() {
        public void onFailure(int reason) {
            Log.d(TAG, "::connectActionListener:onFailure = " + reasonString(reason));
            handleBusy(reason);
            notifyFailureAndReset(reason);
        }

        public void onSuccess() {
            Log.d(TAG, "::connectActionListener:onSuccess");
            // Broadcast handles next region of behavior
        }
    };

    /**
     * Maps a framework or helper reason code to a label for logs, and unknown values to
     * "UNKNOWN(n)"; for example 7 gives "UNKNOWN(7)".
     */
    public static String reasonString(int reason) {
        Log.d(TAG, "::reasonString");
        String text = null;
        switch (reason) {
            case WifiP2pManager.ERROR:
                text = "ERROR";
                break;
            case WifiP2pManager.P2P_UNSUPPORTED:
                text = "P2P_UNSUPPORTED";
                break;
            case WifiP2pManager.BUSY:
                text = "BUSY";
                break;
            case NO_COMMUNICATION:
                text = "NO_COMMUNICATION";
                break;
            case CONNECTION_FAILURE:
                text = "CONNECTION_FAILURE";
                break;
            case WIRELESS_DIRECT_CONFLICT:
                text = "WIRELESS_DIRECT_CONFLICT";
                break;
            default:
                text = "UNKNOWN(" + reason + ")";
                break;
        }
        return text;
    }

    /**
     * Static with a weak reference, so a pending task does not keep the helper alive. It reads the
     * static mState, so it stops repeating once any instance leaves WAITING_FOR_DISCOVERY.
     */
    private static final class DiscoveryTimeoutTask extends TimerTask {

        private final WeakReference<WifiP2pHelper> mWeakReference;

        public DiscoveryTimeoutTask(WifiP2pHelper wifiP2pHelper) {
            mWeakReference = new WeakReference<WifiP2pHelper>(wifiP2pHelper);
        }

        @Override
        public void run() {
            Log.d(TAG, "::DiscoveryTimeoutTask:run");
            if (mWeakReference == null) {
                Log.w(TAG, "Unexpected WifiP2pHelper null weak reference");
            } else {
                WifiP2pHelper wifiP2pHelper = mWeakReference.get();
                if (wifiP2pHelper == null) {
                    Log.w(TAG, "Unable to run WifiConnectivityTimeoutTask since wifiP2pHelper is invalid");
                } else if (State.WAITING_FOR_DISCOVERY.equals(mState)) {
                    Log.d(TAG, "Re-starting discovery task");
                    // This runs on the Timer thread, not on mLooper, and uses the helper's manager
                    // and channel directly.
                    wifiP2pHelper.mManager.discoverPeers(wifiP2pHelper.mChannel, null);
                    wifiP2pHelper.startDiscoveryTimeoutTimer();
                }
            }
        }
    }

    /**
     * Thin wrapper that logs each WifiP2pManager call and forwards it unchanged. All framework
     * calls in the helper go through it.
     */
    private class WifiP2pHelperManager {

        private WifiP2pManager mWifiP2pManager = null;

        WifiP2pHelperManager(Context context) {
            // The system service is looked up once, when the wrapper is made in
            // checkCommunication.
            mWifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        }

        public Channel initialize(Context context, Looper looper, ChannelListener listener) {
            Log.d(TAG, "Calling WifiP2pManager.initialize");
            return mWifiP2pManager.initialize(context, looper, listener);
        }

        public void discoverPeers(Channel channel, ActionListener listener) {
            Log.d(TAG, "Calling WifiP2pManager.discoverPeers");
            mWifiP2pManager.discoverPeers(channel, listener);
        }

        public void requestPeers(Channel channel, PeerListListener listener) {
            Log.d(TAG, "Calling WifiP2pManager.requestPeers");
            mWifiP2pManager.requestPeers(channel, listener);
        }

        public void stopPeerDiscovery(Channel channel, ActionListener listener) {
            Log.d(TAG, "Calling WifiP2pManager.stopPeerDiscovery");
            mWifiP2pManager.stopPeerDiscovery(channel, listener);
        }

        public void connect(Channel channel, WifiP2pConfig config,
                            ActionListener listener) {
            Log.d(TAG, "Calling WifiP2pManager.connect");
            mWifiP2pManager.connect(channel, config, listener);
        }

        public void cancelConnect(Channel channel, ActionListener listener) {
            Log.d(TAG, "Calling WifiP2pManager.cancelConnect");
            mWifiP2pManager.cancelConnect(channel, listener);
        }

        public void removeGroup(Channel channel, ActionListener listener) {
            Log.d(TAG, "Calling WifiP2pManager.removeGroup");
            mWifiP2pManager.removeGroup(channel, listener);
        }

    }

    /**
     * Handles the four p2p actions in mWiFiDirectBroadcastFilter on the mLooper thread, then
     * forwards each handled intent to the external callback. The NewApi suppression covers the API
     * 18 peer-list extra, which is only read behind the version check.
     */
    @SuppressLint("NewApi")
    private class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Peers-changed broadcasts are logged without their extras; the other actions log the
            // whole bundle.
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                Log.d(TAG, "::WiFiDirectBroadcastReceiver:onReceive: action=" + action + ", state="
                        + mState);
            } else {
                Log.d(TAG, "::WiFiDirectBroadcastReceiver:onReceive: action=" + action + ", state="
                        + mState + ", bundle=" + UiUtils.bundleToString(intent.getExtras()));
            }
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // Enabled only moves DISABLED back to INITIAL, so an in-progress state is kept.
                // Disabled overrides any state.
                Boolean newStatus = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                        WifiP2pManager.WIFI_P2P_STATE_DISABLED) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
                Log.d(TAG, "Received P2P state: " + ((newStatus) ? "yes" : "no"));
                if (newStatus == true) {
                    if (mState.equals(State.DISABLED)) {
                        setState(State.INITIAL);
                    }
                } else {
                    setState(State.DISABLED);
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                // Stored for updateCurrentSsid, connect, disconnect and update, and also passed to
                // InternetController.
                mDevice = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                Log.d(TAG, "Received P2P device changed: " + mDevice);
                InternetController.getInstance().setWifiDirectDevice(mDevice);
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                Log.d(TAG, "Received P2P peers changed when " + mState);
                // From API 18 the broadcast carries the peer list, so no extra request is needed.
                // Earlier versions must ask for it with requestPeers.
                if (Build.VERSION.SDK_INT >= 18) {
                    Log.d(TAG, "Using API >= 18 path");
                    WifiP2pDeviceList peers = (WifiP2pDeviceList) intent
                            .getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                    if (peers != null) {
                        updateAndConnectIfNeeded(peers);
                    }
                } else {
                    Log.d(TAG, "Using API < 18 path");
                    // Below API 18, peer updates are dropped while CONNECTING, so no peer request
                    // is made during the transition.
                    if (!State.CONNECTING.equals(mState)) {
                        mManager.requestPeers(mChannel, new PeerListListener() {
                            public void onPeersAvailable(WifiP2pDeviceList peers) {
                                Log.d(TAG, "::requestPeers:onPeersAvailable");
                                updateAndConnectIfNeeded(peers);
                            }
                        });
                    } else {
                        // TODO optimize: discoveryTimeoutTimer (connecting loop start), mState:
                        // CONNECTING => WAITING_FOR_DISCOVERY (update), updating the mConfig if
                        // needed at that moment (update)
                        Log.d(TAG, "Ignoring updates while transitioning connection state");
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = (NetworkInfo) intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pInfo wifiP2pInfo = (WifiP2pInfo) intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                Log.d(TAG, "Received P2P connection changed: " + networkInfo + ", " + wifiP2pInfo);
                mInfo = wifiP2pInfo;
                Log.d(TAG, "Connection info: " + mInfo);

                // TODO optimize: mState during login: CONNECTING => WAITING_FOR_DISCOVERY (update)
                // => WAITING_FOR_DISCONNECTION (ignore) => CONNECTING (update) => CONNECTED
                // (update), groupFormed: used printer appears on peer list / new printer appears /
                // both outcomes (ignore), broadcastPrinterConnected(null).

                if (mInfo.groupFormed) {
                    // If Wireless Direct is already active, the new group is torn down and the
                    // pending connect fails with WIRELESS_DIRECT_CONFLICT.
                    if (WifiUtils.isWirelessDirect(mContext)) {
                        Log.d(TAG, "Forcing disconnectiong due to Wireless Direct already active");
                        disconnect();
                        notifyFailureAndReset(WIRELESS_DIRECT_CONFLICT);
                    } else {
                        // The peer list is fetched again so updateCurrentSsid can name the
                        // connected peer before the state becomes CONNECTED.
                        mManager.requestPeers(mChannel, new PeerListListener() {
                            public void onPeersAvailable(WifiP2pDeviceList peers) {
                                Log.d(TAG, "::requestPeers:onPeersAvailable after connection with state " + mState);
                                updateCurrentSsid(peers);
                                if (isConnected) {
                                    Log.d(TAG, "<<<Connected>>>");
                                    setState(State.CONNECTED);
                                    stopDiscoveryTimeoutTimer();
                                    if (mSwitchTargets) {
                                        Log.d(TAG, "Device is already connecting, switching targets");
                                        mSwitchTargets = false;
                                        // Replays connect with the newer target. With mState now
                                        // CONNECTED, connect takes its fresh-config path and
                                        // removes this group first.
                                        connect(mConnectingName, mConnectingAddress, mConnectingPassword, mConnectingActionListener);
                                    } else {
                                        broadcastPrinterConnected();
                                        // Starts the lookup of the connected printer. The pending
                                        // listener is notified later, from update, once
                                        // PrintersManager makes that printer current.
                                        PrintersManager.findSingleLocalPrinter(mContext, "192.168.223.1", true);
                                    }
                                } else {
                                    Log.e(TAG, "Connected to unknown device");
                                }
                            }
                        });
                    }
                } else {
                    NetworkInfo.DetailedState state = networkInfo.getDetailedState();
                    if (state == NetworkInfo.DetailedState.DISCONNECTED) {
                        setDisconnected();
                        // A group was removed for a new target, so discovery for mConfig now
                        // starts.
                        if (State.WAITING_FOR_DISCONNECTION.equals(mState)) {
                            // If we are disconnecting from one printer and have not finished connecting to another one then we simply reinitiate the discovery process to connect to the printer.
                            discoverPeersForConnection(discoverActionListener);
                        } else {
                            if (State.DISCONNECTING.equals(mState)) {
                                Log.d(TAG, "<<<Disconnected>>>");
                                // Only a disconnect requested through disconnect is reported as
                                // success, with a null bundle.
                                setState(State.DISCONNECTED);
                                broadcastPrinterDisconnected();
                                notifySuccessAndReset(null);
                            } else {
                                Log.d(TAG, "Ignoring disconnection with state " + mState);
                            }
                            if (mActivity != null) {
                                // PrintersManager is used on the UI thread. If the current printer
                                // was a Wi-Fi Direct one, the link just dropped, so another
                                // printer is searched for.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (WifiUtils.isWifiP2pPrinter(mPrintersManager.getCurrentPrinter())) {
                                            Log.d(TAG,"Searching for a new printer");
                                            mPrintersManager.searchPreferablePrinter();
                                        }
                                    }
                                });
                            }
                        }
                    } else if ((state == NetworkInfo.DetailedState.BLOCKED)
                            || (state == NetworkInfo.DetailedState.FAILED)
                            || (state == NetworkInfo.DetailedState.SUSPENDED)) {
                        Log.w(TAG, "Connection changed failure due to " + state);
                        notifyFailureAndReset(CONNECTION_FAILURE);
                    }
                }
            } else {
                Log.e(TAG, "Unexpected P2P action");
                // Unrecognised actions return before the external callback, so it only sees the
                // four handled actions.
                return;
            }
            // The callback runs after the internal handling, so it sees the updated mState and
            // device fields.
            if (mWiFiDirectBroadcastCallback != null) {
                mWiFiDirectBroadcastCallback.onReceive(intent);
            }
        }

    }


    //TODO: If the tc16 has more than 1 printer, the selected printer must be sent 

    public static WifiP2pDevice getWifiP2pDevice(String wifiP2pName) {
        Log.d(TAG, "::getWifiP2pDevice");
        if (mWifiP2pDeviceList != null) {
            for (WifiP2pDevice device : mWifiP2pDeviceList.getDeviceList()) {
                if (device.deviceName.equals(wifiP2pName)) {
                    Log.d(TAG, "Peer found: " + device);
                    return device;
                }
            }
            Log.d(TAG, "Peer not found");
        } else {
            Log.d(TAG, "Empty peer list");
        }
        return null;
    }


    /**
     * Handles the NFC connect request made by the SDK
     *
     * @param printerModel
     * @param printerWfdName
     * @param pinCode
     */
    public void requestConnect(String printerModel, String printerWfdName, String pinCode, boolean connectByEprint, boolean report) {
        Log.d(TAG, "::requestConnect");
        // A fresh bundle per request, so extras from an earlier request, such as the retry flag,
        // do not carry over.
        mBundle = new Bundle();
        mBundle.putString("org.ralvino.intent.extra.PRINTER_MODEL", printerModel);
        mBundle.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", printerWfdName);
        mBundle.putString("com.hpeprint.intent.extra.NFC_PASSWORD", pinCode);
        // The dialog is shown only when report is set and an activity is present. The connect
        // intent is sent in every case.
        if (report && mActivity != null) {
            showConnectingDialog();
        }
        sendConnect();
    }

    /**
     * Starts the connect service with the stored extras and marks the network as changed, which
     * later enables disconnectFromNetwork. Without a context or a bundle it only logs.
     */
    private void sendConnect() {
        Log.d(TAG, "::sendConnect");
        if ((mContext != null) && (mBundle != null)) {
            mHasChangedNetworks = true;
            Intent intent = new Intent("com.hpeprint.intent.action.CONNECT");
            intent.addCategory("com.hpeprint.intent.category.WIFIP2P");
            intent.putExtras(mBundle);
            IntentUtils.setDefaultPackage(intent);
            mContext.startService(intent);
        } else {
            Log.e(TAG, "Unexpected values: mContext=" + mContext + ", mBundle=" + mBundle);
        }

    }

    /**
     * Must follow requestConnect, which creates mBundle. The password is dropped and the retry
     * flag added before the same bundle is sent again.
     */
    public void requestRetry() {
        Log.d(TAG, "::requestRetry");
        //force  reset avoiding connection with old password  (wifip2p tc16 connect logic)
        mBundle.remove("com.hpeprint.intent.extra.NFC_PASSWORD");
        mBundle.putBoolean("com.hpeprint.intent.extra.WIFIP2P_RETRY", true);
        sendConnect();
    }

    /**
     * Asks the connect service to disconnect. No state here changes, and mHasChangedNetworks is
     * cleared only by disconnectFromNetwork.
     */
    public void requestDisconnect() {
        Log.d(TAG, "::requestDisconnect");
        if (mContext == null) {
            Log.e(TAG, "Unexpected nContext=" + mContext);
        } else {
            Intent intent = new Intent("com.hpeprint.intent.action.DISCONNECT");
            intent.addCategory("com.hpeprint.intent.category.WIFIP2P");
            IntentUtils.setDefaultPackage(intent);
            mContext.startService(intent);
        }

    }


    /**
     * Shows the dialog with the connection progress. It listen to actions from
     * the Eprint embedded connect service.
     */
    public void showConnectingDialog() {
        Log.d(TAG, "::showConnectingDialog");
        if (mActivity == null) {
            Log.e(TAG, "Invalid activity");
        } else {
            // The printer-not-found receiver is registered once. A second call creates a new
            // dialog but keeps the existing registration.
            if (mPrinterNotFoundReceiver == null) {
                Log.d(TAG, "Registering printer not found filter");
                mPrinterNotFoundReceiver = new PrinterNotFoundReceiver();
                mContext.registerReceiver(mPrinterNotFoundReceiver, mPrinterNotFoundFilter, null,
                        new Handler(mLooper));
            }
            mWifiP2pConnectingDialog = new WifiP2pConnectingDialog();
            mWifiP2pConnectingDialog.setWifiP2pHelper(mActivity, this, new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissing the dialog unregisters the receiver and clears the dialog before
                    // the external dismiss listener runs.
                    dismissConnectingDialog();
                    if (mOnDismissListener != null) {
                        mOnDismissListener.onDismiss(dialog);
                    }
                }
            });
            mWifiP2pConnectingDialog.show(mActivity.getFragmentManager(), "WIFI_P2P_Connecting_Dialog");
        }
    }

    /**
     * Handles the connect service's printer-not-found broadcast. While connected with a known
     * name, it retries the local printer lookup. Otherwise it asks the dialog to offer a retry,
     * unless hasDialog reports one is already up.
     */
    protected class PrinterNotFoundReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "::PrinterNotFoundReceiver:onReceive");
            if ((isConnected) && (mConnectedName != null)) {
                Log.d(TAG, "Retrying to find the printer");
                PrintersManager.findSingleLocalPrinter(mContext, "192.168.223.1", true);
            } else if ((mActivity != null) && (mWifiP2pConnectingDialog != null)
                    && (!mWifiP2pConnectingDialog.hasDialog())) {
                Log.d(TAG, "Requesting retry dialog");
                mWifiP2pConnectingDialog.runTryAgain();
            }
        }
    }

    /**
     * True from showConnectingDialog until dismissConnectingDialog, not only while the dialog is
     * visible.
     */
    public boolean hasConnectingDialog() {
        return (mWifiP2pConnectingDialog != null);
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        Log.d(TAG, "::setOnDismissListener");
        mOnDismissListener = onDismissListener;
    }

    /**
     * Safe to call more than once: each resource is released only if present and then nulled.
     */
    public void dismissConnectingDialog() {
        Log.d(TAG, "::dismissConnectingDialog");
        if (mPrinterNotFoundReceiver != null) {
            Log.d(TAG, "Un-Registering printer not found filter");
            mContext.unregisterReceiver(mPrinterNotFoundReceiver);
            mPrinterNotFoundReceiver = null;
        }
        if (mWifiP2pConnectingDialog != null) {
            mWifiP2pConnectingDialog.dismiss();
            mWifiP2pConnectingDialog = null;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d(TAG, "::update");
        if (data == null) {
            Log.d(TAG, "update with null data");
        } else if (!(data instanceof PrintersUpdate)) {
            Log.d(TAG, "update with unknown data");
        } else {
            if ((mDevice == null) || (mDevice.status != WifiP2pDevice.CONNECTED)) {
                Log.d(TAG, "update discarded");
                return;
            }
            PrintersUpdate printersUpdate = (PrintersUpdate) data;
            Bundle bundle;

            switch (printersUpdate.type) {
                case PRINTER_CHANGED:
                    bundle = mPrintersManager.getCurrentPrinter();
                    //TODO: handle case for null bundle?
                    Log.d(TAG, "update new printer is " + bundle);
                    if ((State.CONNECTED.equals(mState)) && (WifiUtils.isWifiP2pPrinter(bundle))) {
                        Log.d(TAG, "update new WiFi Direct printer is " + bundle);
                        notifySuccessAndReset(bundle);
                    } else {
                        Log.d(TAG, "update new printer is " + bundle);
                    }
                    break;
                case PRINTER_STATUS_CHANGED:
                    PrinterStatus printerStatus = (PrinterStatus) printersUpdate.obj;
                    Log.d(TAG, "update printer status is " + printerStatus);
                    break;
                case PRINTER_SEARCH:
                    Log.d(TAG, "update searching for printer");
                    break;
                default:
                    Log.d(TAG, "update received unknown message");
                    break;
            }
        }
    }

    public void setOnPrinterSelectedListener(OnAppSelectTouchedPrinterListener onPrinterChangeListener) {
        Log.d(TAG, "::setOnPrinterSelectedListener");
        mOnAppSelectTouchedPrinter = onPrinterChangeListener;
    }

    /**
     * User cancel of the switching flow. It disconnects if a CONNECT intent was sent, then reports
     * the cancel to the NFC selection listener, if one is set, with an exception.
     */
    public void cancelExecution() {
        Log.d(TAG, "::cancelExecution");
        disconnectFromNetwork();
        if (mOnAppSelectTouchedPrinter != null) {
            mOnAppSelectTouchedPrinter.onSelectionProcessCanceled(new Exception("The user dismiss the switching process"));
        }
    }

}
