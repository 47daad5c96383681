/*
 * Reads an NFC handover tag, works out from it the printer's Wi-Fi or Wi-Fi Direct network, and
 * moves the device onto that network so the printer there becomes the current printer. A tap is
 * handled by parseNfcIntent followed by a switch call: the Wi-Fi, permission and ask-first checks
 * run, the tag's SSID and key are read, and then one of three things happens. The printer is
 * selected on the current subnet, a Wi-Fi Direct dialog opens, or a saved Wi-Fi network is added
 * or updated and joined. When the target is not yet in scan results, a broadcast receiver and
 * three handlers sharing one looper rescan until the network appears or a timeout fails the
 * attempt. Results reach callers through a static ConnectionCallback, and the pre-switch network
 * is kept in static fields so disconnectFromNetwork can restore it later. Selection is confirmed
 * through the PrintersManager observer hook, which checks the new current printer's address
 * against the expected one.
 */
package com.hp.android.print.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.preview.BasePreviewActivity;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.PrintersActivity;
import com.hp.android.print.printer.discovery.p2p.ConnectionEvents;
import com.hp.android.print.printer.discovery.p2p.WifiDirectDialog;
import com.hp.android.print.printer.discovery.p2p.WifiP2pDiscovery;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrinterEvent;
import com.hp.android.print.printer.manager.PrinterFoundListener;
import com.hp.android.print.printer.manager.PrinterUtils;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.LooperFactory;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.eprint.utils.InternetController;
import com.hp.handover.ConnectionInfo;
import com.hp.handover.DeviceInfoImpl;
import com.hp.handover.DeviceRecord;
import com.hp.handover.NdefFactory;
import com.hp.handover.NdefMessageCodec;
import com.hp.handover.NfcConstants;
import com.hp.handover.NfcMessage;
import com.hp.handover.WifiCredentialRecord;
import com.hp.handover.WifiP2pRecord;
import com.hp.nfc.tag.NfcTagReader;
import com.hp.nfc.ParseResult;
import com.hp.nfc.ParseStatus;

import java.io.Serializable;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.List;

/**
 * Helper that parses an NFC handover tag and switches the device to the printer's Wi-Fi or
 * Wi-Fi Direct network, then selects the printer found there.
 */
public class NfcHelper implements EprintObserver {
    /**
     * SIMPLE_NAME only names the looper below; TAG, the full class name, tags every log line.
     */
    private static final String SIMPLE_NAME = NfcHelper.class.getSimpleName();
    private static final String TAG = NfcHelper.class.getName();

    /**
     * The last PrinterConnectDialog opened by verifyUserSettings; each prompt replaces it.
     */
    public static PrinterConnectDialog preferencesDialog;
    /**
     * Print-in-progress flag read and written only through the static setPrinting and isPrinting;
     * nothing else in this class changes it.
     */
    private static boolean printing = false;
    /**
     * Static, so every instance and the static DismissCallback report to whichever listener was
     * set last, even though setResultListener writes it through an instance.
     */
    private static ConnectionCallback resultListener;
    /**
     * The calling screen's listener for the end of a tap's printer selection; none is set unless
     * a screen hands one in.
     */
    private OnAppSelectTouchedPrinterListener onPrinterSelectedListener;
    /**
     * Codec that NfcTagReader uses in parseNfcIntent to decode the tag's NDEF message into
     * handover records.
     */
    private static NdefFactory tagReader;
    /**
     * SSID or Wi-Fi Direct device name taken from the last tag by getTargetNetworkData; static,
     * and cleared by disconnectFromNetwork after a restore.
     */
    private static String targetSsid;
    /**
     * Network the device was on before the first switch. ConnectToNfcNetwork records it only while
     * it is null, so a second tap before a restore keeps the first network; disconnectFromNetwork
     * resets it and originalNetworkId.
     */
    private static String originalSsid;
    private static int originalNetworkId;
    /**
     * Last configuration doWifiConnection fully enabled and saved; retryHandler rejoins it after
     * resetWifi.
     */
    private static WifiConfiguration targetConfiguration = null;
    /**
     * Set by connectToWiFi after a successful switch and cleared by disconnectFromNetwork, which
     * does nothing while it is false.
     */
    private static boolean changedNetworks = false;
    private static boolean nfcTaskRunning = false;
    /**
     * One looper shared by the retry, scan and timeout handlers, so their messages run one after
     * another on the same thread.
     */
    private final static Looper looper = LooperFactory.createLooper("$" + SIMPLE_NAME);

    /**
     * -1 is what WifiManager.addNetwork and updateNetwork return on failure and what
     * WifiInfo.getNetworkId gives when not connected; it also marks "no saved network" here.
     */
    private static final int NO_NETWORK_ID = -1;
    /**
     * With scans queued every 5000 ms from 0, a background attempt gets scans at 0, 5, 10 and 15
     * seconds before the 16 second timeout fails it.
     */
    private static final int BACKGROUND_TIMEOUT_MS = 16000;
    private static final int SCAN_INTERVAL_MS = 5000;
    /**
     * Pause after toggling Wi-Fi in resetWifi before retryHandler rejoins the target.
     */
    private static final int RESET_DELAY_MS = 3000;
    /**
     * Bit tested in the device record's port value; any port with its low bit set, such as 3,
     * marks the printer as able to do Wi-Fi Direct.
     */
    private static final short DEFAULT_FLAG = 1;

    static {
        // Shared by all instances; SSID state starts empty and the saved network id starts at
        // NO_NETWORK_ID.
        tagReader = new NdefMessageCodec();

        targetSsid = null;
        originalSsid = null;
        originalNetworkId = NO_NETWORK_ID;
    }

    /**
     * Wi-Fi enablement seen when a background attempt starts, put back by
     * cancelBackgroundWifiConnection.
     */
    private boolean wifiWasEnabled = false;
    /**
     * Non-null exactly while a background attempt runs; startBackgroundWifiConnection,
     * requestRetry and WifiScanReceiver all test it.
     */
    private WifiScanReceiver backgroundReceiver = null;

    /**
     * Kept so verifyPrerequisites does not open a second Wi-Fi-off dialog over one still showing.
     */
    private AlertDialog wifiOffDialog;
    private Context context;
    private Activity activity;
    private PrintersManager printerManager;
    /**
     * Key from the tag's WSC record, taken only when that record's SSID is the target;
     * createWifiConfiguration needs it for WEP and PSK networks.
     */
    private String wpsNetworkKey;
    private WifiCredentialRecord wpsRecord = null;
    private String carrierKey;
    /**
     * Set from the device record's port bit; required for the Wi-Fi Direct route in
     * ConnectToNfcNetwork.
     */
    private boolean p2pSupported = false;
    /**
     * Last successful parse; null after a failed parse or a completed restore, which makes
     * switchToNfcPrinter return early.
     */
    private ParseResult nfcResult;
    /**
     * Highest saved-network priority seen by getWifiConfiguration; only ever raised, never reset,
     * across calls on this instance.
     */
    private int maxPriority = 0;
    /**
     * Non-null while this instance shows its connecting dialog, which is one of the conditions
     * update checks before acting.
     */
    private NfcPrinterConnectingDialog connectingDialog;
    private WifiManager wifiManager = null;
    /**
     * Posted by resetWifi; rejoins targetConfiguration through the add path, since reload is
     * false. dismissConnectingDialog removes pending retries.
     */
    Handler retryHandler = new Handler(looper) {
        @Override
        public void handleMessage(Message message) {
            Logger.info(TAG, "::mRetryHandler:handleMessage:connecting to " + targetConfiguration.SSID);
            doWifiConnection(targetConfiguration, false);
        }
    };
    /**
     * Address onPrinterFound accepts. It starts as the fixed Wi-Fi Direct address, is reset to it
     * by getTargetNetworkData, and is replaced by getPrinterFromSameNetwork.
     */
    private String printerIp = WifiUtils.WIFI_DIRECT_IP;
    /**
     * Each message starts a scan and queues the next one 5 s later, so scanning repeats until
     * cancelBackgroundWifiConnection removes its messages; results arrive through
     * WifiScanReceiver.
     */
    private Handler scanHandler = new Handler(looper) {
        @Override
        public void handleMessage(Message message) {
            if (wifiManager.startScan()) {
                Logger.info(TAG, "Wi-Fi scan started...");
            } else {
                Logger.info(TAG, "Failed to start Wi-Fi scan");
            }

            // A fresh Message is posted because the one being handled is still owned by the looper
            // during dispatch.
            message = new Message();
            scanHandler.sendMessageDelayed(message, SCAN_INTERVAL_MS);
        }
    };
    /**
     * Fires once, BACKGROUND_TIMEOUT_MS after a background attempt starts, unless
     * cancelBackgroundWifiConnection removes it first.
     */
    private Handler timeoutHandler = new Handler(looper) {
        @Override
        public void handleMessage(Message message) {
            Logger.info(TAG, "::mBackgroundWifiConnectionTimeoutHandler:handleMessage");
            failBackgroundConnection();
        }
    };

    public NfcHelper(Activity a) {
        // Uses the activity's application context, or the app-wide context when activity is null,
        // for system services and receiver registration; dialogs and NFC dispatch still use
        // activity itself.
        Logger.info(TAG, "::NfcHelper");

        activity = a;

        if (null != activity) {
            context = activity.getApplicationContext();
        } else {
            context = EprintApplication.getAppContext();
        }

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        printerManager = PrintersManager.getInstance();

        // Registers as a PrintersManager observer; nfcOnDestroy removes it, so each instance needs
        // that call to stop getting events.
        startListeningEvents();
    }

    /**
     * This handler knows that an printer has been found by the framework. The printer needs to be
     * the printer with the given ip, so we compare both
     */
    private void onPrinterFound() {
        Logger.info(TAG, "::printerFound");

        CombinedPrinter printer = printerManager.getCurrentPrinter();
        Logger.info(TAG, "Current printer: " + printer);
        if (!PrinterUtils.isValidPrinter(printer)) {
            Logger.info(TAG, "Ignoring invalid printer");
            return;
        }

        String currentIp = printer.getNetName();
        if (!printerIp.equals(currentIp)) {
            Logger.info(TAG, "Ignoring unexpected printer");
            printerManager.setCurrentPrinter((CombinedPrinter) null);
            return;
        }

        cancelBackgroundWifiConnection();
        dismissConnectingDialog();
        if (null != resultListener) {
            printer.setSubCategory("com.hpeprint.intent.category.NFC");
            resultListener.onPrinterConnected(printer);
        }
    }

    private boolean startBackgroundWifiConnection() {
        // Starts waiting for the target to show up in scan results; a second call while one runs
        // does nothing. It returns true in every case, and connectToWiFi passes that on, so the
        // attempt counts as in progress until a scan finds the network or the timeout fires.
        Logger.info(TAG, "::doBackgroundWifiConnection");

        boolean succeeded = true;

        if (null == backgroundReceiver) {
            wifiWasEnabled = wifiManager.isWifiEnabled();
            Logger.info(TAG, "Changing Wi-Fi to enabled");
            // Wi-Fi is turned on here and the prior state is kept in wifiWasEnabled so
            // cancelBackgroundWifiConnection can put it back.
            wifiManager.setWifiEnabled(true);

            // The receiver is registered before the first scan is queued, so the results of that
            // scan can reach it; the timeout and the scans are both removed by
            // cancelBackgroundWifiConnection.
            backgroundReceiver = new WifiScanReceiver();
            context.registerReceiver(backgroundReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            Message message = new Message();
            timeoutHandler.sendMessageDelayed(message, BACKGROUND_TIMEOUT_MS);
            message = new Message();
            scanHandler.sendMessageDelayed(message, 0);
        }

        return succeeded;
    }

    private void failBackgroundConnection() {
        // Ends a background attempt that timed out or failed in the receiver. Scanning stops and
        // Wi-Fi state is restored first, then the error shows, the connecting dialog closes and
        // the listener is told.
        Logger.info(TAG, "::failBackgroundWifiConnection");

        cancelBackgroundWifiConnection();
        Logger.info(TAG, "Failed background connection: " + context.getString(R.string.cErrorCouldNotConnectNFC));
        DialogUtils.showErrorDialog(activity, R.string.cErrorCouldNotConnectNFC);
        dismissConnectingDialog();
        if (null != resultListener) {
            resultListener.onConnectionError(new Exception("Fail trying to switch networks"));
        }
    }

    private ScanResult findScanResult(String ssid) {
        // Matches the bare, unquoted SSID against the latest scan results and keeps the strongest
        // signal when several access points share it; with levels -70 and -55 the -55 entry wins.
        // Returns null when nothing matches.
        Logger.info(TAG, "::getScanResult: " + ssid);

        ScanResult result = null;
        List<ScanResult> networks = wifiManager.getScanResults();
        Logger.info(TAG, "Number of Wi-Fi devices found: " + (null == networks ? 0 : networks.size()));
        for (ScanResult scan : networks) {
            if (scan.SSID.equals(ssid)) {
                Logger.info(TAG, "Scan result found: " + scan);
                if (null == result || scan.level > result.level) {
                    result = scan;
                    Logger.info(TAG, "Scan result selected: " + result);
                }
            }
        }

        return result;
    }

    private WifiConfiguration createWifiConfiguration(String ssid, ScanResult result) {
        Logger.info(TAG, "::createWifiConfiguration");

        // Builds a new saved-network entry from the scan result's capability string and the tag's
        // key. It returns null for WEP, EAP, PSK without a key, or PSK of a kind other than WPA or
        // WPA2. ssid arrives already quoted, as WifiConfiguration stores it.
        WifiConfiguration configuration = new WifiConfiguration();

        configuration.SSID = ssid;
        configuration.status = WifiConfiguration.Status.ENABLED;
        // Priority one above every saved network, so highest 7 gives 8.
        int priority = getHigherPriority();
        configuration.priority = priority + 1;

        // Pins the entry to the strongest access point findScanResult chose, when it has a BSSID.
        if (null != result.BSSID && !result.BSSID.isEmpty()) {
            configuration.BSSID = result.BSSID;
        }

        boolean ret = true;
        // Order of checks matters: WEP is tested first, then PSK, then EAP, and anything else is
        // treated as an open network.
        if (result.capabilities.contains("WEP")) {
            if (null != wpsNetworkKey && !wpsNetworkKey.isEmpty()) {
                Logger.info(TAG, "NFC network using WEP");
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                configuration.wepKeys[0] = WifiUtils.quote(wpsNetworkKey);
                configuration.wepTxKeyIndex = 0;
                // WEP is not supported, so no configuration is returned
                Logger.error(TAG, "NFC current implementation does not support WEP");
                ret = false;
            } else {
                Logger.error(TAG, "Invalid network key detected");
                ret = false;
            }
        } else if (result.capabilities.contains("PSK")) {
            if (null != wpsNetworkKey && !wpsNetworkKey.isEmpty()) {
                configuration.preSharedKey = WifiUtils.quote(wpsNetworkKey);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                // For [WPA2-PSK-CCMP][ESS] only the WPA2-PSK and CCMP branches apply, since
                // WPA2-PSK does not contain WPA-PSK; a mixed [WPA-PSK-TKIP][WPA2-PSK-CCMP] sets
                // both protocols and both ciphers.
                if (result.capabilities.contains("WPA-PSK") || result.capabilities.contains("WPA2-PSK")) {
                    if (result.capabilities.contains("WPA-PSK")) {
                        Logger.info(TAG, "NFC network using WPA/PSK");
                        configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    }

                    // WPA2 adds RSN and also WPA_EAP key management; validateWifiConfiguration
                    // looks for the same pair when it accepts a saved WPA2 personal network.
                    if (result.capabilities.contains("WPA2-PSK")) {
                        Logger.info(TAG, "NFC network using WPA2/PSK");
                        configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                    }

                    if (result.capabilities.contains("CCMP")) {
                        Logger.info(TAG, "NFC network adding CCMP cipher");
                        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    }

                    if (result.capabilities.contains("TKIP")) {
                        Logger.info(TAG, "NFC network adding TKIP cipher");
                        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    }
                } else {
                    Logger.error(TAG, "NFC unexpected PSK capabilities: " + result.capabilities);
                    ret = false;
                }
            } else {
                Logger.error(TAG, "Invalid network key detected");
                ret = false;
            }
        } else if (result.capabilities.contains("EAP")) {
            Logger.error(TAG, "NFC current implementation does not support EAP");
            ret = false;
        } else {
            // Open networks get key management NONE and group cipher WEP40, the bits
            // validateWifiConfiguration requires for an open tag.
            Logger.info(TAG, "NFC network using <NONE>");
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        }

        // A false result from any branch discards the partly filled object.
        if (!ret) {
            configuration = null;
        }

        return configuration;
    }

    private void getPrinterFromSameNetwork(InetAddress iNetName) {
        // Used when the printer is already reachable from the current network. printerIp becomes
        // the address onPrinterFound will accept. If the current printer's URI path already equals
        // it, the listener hears at once; otherwise the connecting dialog opens, any Wi-Fi Direct
        // connection is stopped and a local lookup of that address begins.
        Logger.info(TAG, "::getPrinterFromSameNetwork: " + iNetName);

        printerIp = NetworkConnectivity.addressToString(iNetName);
        CombinedPrinter currentPrinter = printerManager.getCurrentPrinter();
        Uri currentUri = (null == currentPrinter ? null : currentPrinter.getPrinterUri());
        String currentIp = (null == currentUri ? null : currentUri.getPath());
        if ((null != currentIp) && currentIp.equals(printerIp)) {
            Logger.info(TAG, "Printer already selected: " + printerIp);
            if (null != resultListener) {
                resultListener.onPrinterConnected(currentPrinter);
            }
        } else {
            Logger.info(TAG, "NFC selecting printer IP: " + printerIp);
            showConnectingDialog();

            EprintApplication.getWifiDirectManager().stopConnection();
            DiscoveryManager.getInstance().findLocalPrinter(printerIp, false, new PrinterFoundListener() {
                @Override
                public void onPrinterFound(CombinedPrinter printer) {
                    // This callback only sets the current printer; the attempt ends in
                    // onPrinterFound, which update calls for PRINTER_CHANGED events.
                    PrintersManager.getInstance().setCurrentPrinter(printer);
                }
            });
        }
    }

    /**
     * Sets the printing status.
     *
     * @param status True if the print is in process, false otherwise.
     */
    public static void setPrinting(boolean status) {
        Logger.info(TAG, "::setPrinting: " + printing + " => " + status);

        printing = status;
    }

    private void switchToNfcPrinter(boolean validateUserSettings, boolean verifySameNetwork) {
        // Main path for a parsed tag, and any failing step stops the rest. It checks the context
        // and parse result, refuses while Wi-Fi Direct is busy, cancels an earlier background
        // attempt, checks Wi-Fi and permissions, then the ask-first preference. Only then is the
        // tag read into targetSsid and the key. The printer is then selected on the current
        // network if found there, or the device switches networks.
        Logger.info(TAG, "::switchToNfcPrinter:2");

        if (null == context || null == nfcResult) {
            Logger.info(TAG, "Cancelling because the context is null or the nfcResult");
            return;
        }

        // While a Wi-Fi Direct connection is under way, the tap is refused with a toast and an
        // error to the listener.
        if (false == EprintApplication.getWifiDirectManager().isReadyToConnect()) {
            Logger.info(TAG, "Already doing Wi-Fi Direct background connection");
            if (null != resultListener) {
                resultListener.onConnectionError(new Exception("Already doing automatic Wi-Fi Direct connection"));
            }
            Toast.makeText(null != activity ? activity : context, R.string.cWiFiDirectConnection, Toast.LENGTH_LONG).show();
            return;
        }

        // Cancelling before the checks stops scans and restores the Wi-Fi state left by a previous
        // tap.
        cancelBackgroundWifiConnection();

        if (!verifyPrerequisites()) {
            Logger.info(TAG, "Cancelling because the prerequisites aren't fulfilled");
            return;
        }

        // When the user must be asked, verifyUserSettings shows a dialog and returns false, which
        // ends this call.
        if (validateUserSettings && (null == nfcResult || !verifyUserSettings())) {
            return;
        }

        NfcMessage nfcMessage = nfcResult.getParsed();
        if (null == nfcMessage) {
            Logger.info(TAG, "Cancelling because there's no handover select");
            return;
        }

        DeviceInfoImpl deviceInfo = new DeviceInfoImpl(nfcMessage);
        // Fills targetSsid, wpsNetworkKey and p2pSupported and resets printerIp; every step below
        // reads these fields.
        getTargetNetworkData(deviceInfo);

        InetAddress iNetAddress = null;
        if (verifySameNetwork) {
            iNetAddress = getPrinterAddressFromSameNetwork(deviceInfo);
        }

        if (null != iNetAddress) {
            getPrinterFromSameNetwork(iNetAddress);
        } else {
            boolean success = false;
            // A ConnectException comes from connectToWiFi when no configuration fits the network's
            // security, and shows the protected-network error; any other exception is only logged.
            // In each case success stays false.
            try {
                success = ConnectToNfcNetwork();
            } catch (ConnectException ce) {
                Logger.warning(TAG, ce.getMessage());
                DialogUtils.showErrorDialog(activity, R.string.cErrorWifiProtected);
            } catch (ConnectionException ce) {
                Logger.warning(TAG, ce.getMessage());
                Logger.info(TAG, "Exception handling: " + context.getString(R.string.cErrorCouldNotConnectNFC));
                DialogUtils.showErrorDialog(activity, R.string.cErrorCouldNotConnectNFC);
            } catch (Exception e) {
                Logger.warning(TAG, e.getMessage());
            }

            // A background wait returns true here, so the dialog stays up until the scan or
            // timeout path ends it.
            if (!success) {
                dismissConnectingDialog();
                if (null != resultListener) {
                    resultListener.onConnectionError(new Exception("Fail trying to switch networks"));
                }
            }
        }
    }

    /**
     * Returns if the device has change the networks
     *
     * @return true if the devive changed the printer networks, false otherwise
     */
    public static boolean hasChangedNetworks() {
        Logger.info(TAG, "NfcHelper::hasChangedNetworks " + changedNetworks);

        return changedNetworks;
    }

    public static boolean isNfcEnabled(Context context) {
        // False when the device has no NFC service or adapter, as well as when the adapter is
        // switched off.
        Logger.info(TAG, "::isNfcEnabled");

        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = (null != manager ? manager.getDefaultAdapter() : null);
        return (null != adapter && adapter.isEnabled());
    }

    private boolean validateWifiConfiguration(WifiConfiguration configuration) {
        // Decides whether a saved network with the target SSID fits the tag's authentication type;
        // with no WSC record nothing matches. Enterprise types never match, and neither does any
        // type besides open and WPA or WPA2 personal. Open needs NONE key management with WEP40.
        // WPA personal needs WPA_PSK, open auth and WPA. WPA2 personal needs WPA_PSK, open auth,
        // RSN and WPA_EAP, the bits createWifiConfiguration sets.
        Logger.info(TAG, "::validateWifiConfiguration");

        boolean match = false;
        if (null != wpsRecord) {
            if (wpsRecord.getAuthType() == NfcConstants.AuthenticationType.WPA_ENTERPRISE
                    || wpsRecord.getAuthType() == NfcConstants.AuthenticationType.WPA2_ENTERPRISE) {
                Logger.error(TAG, "NFC current implementation does not support Enterprise");
            } else if (wpsRecord.getAuthType() != NfcConstants.AuthenticationType.WPA_PERSONAL
                    && wpsRecord.getAuthType() != NfcConstants.AuthenticationType.WPA2_PERSONAL) {
                if (wpsRecord.getAuthType() == NfcConstants.AuthenticationType.OPEN) {
                    if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
                            && configuration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40)) {
                        match = true;
                    }
                }
            } else if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                    && configuration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN)) {
                if (wpsRecord.getAuthType() == NfcConstants.AuthenticationType.WPA_PERSONAL) {
                    if (configuration.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
                        match = true;
                    }
                } else if (wpsRecord.getAuthType() == NfcConstants.AuthenticationType.WPA2_PERSONAL
                        && configuration.allowedProtocols.get(WifiConfiguration.Protocol.RSN)
                        && configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
                    match = true;
                }
            }
        }

        return match;
    }

    private boolean doWifiConnection(WifiConfiguration configuration, boolean reload) {
        // Moves the device onto configuration. Wi-Fi is turned on, the current printer cleared and
        // Wi-Fi Direct stopped before the current network is dropped. reload picks updateNetwork
        // for an entry already saved or addNetwork for a new one, and -1 from either returns
        // false. targetConfiguration is recorded only after enable, reconnect and save all
        // succeed, for a later resetWifi retry.
        Logger.info(TAG, "::doWifiConnection: isReconnection=" + reload + "[" + configuration + "]");

        boolean success = true;
        int id;
        boolean enable = wifiManager.isWifiEnabled();
        if (!enable) {
            Logger.info(TAG, "Changing Wi-Fi to enabled");
            wifiManager.setWifiEnabled(true);
        }
        printerManager.setCurrentPrinter((CombinedPrinter) null);
        WifiP2pDiscovery wifiDirectManager = EprintApplication.getWifiDirectManager();
        wifiDirectManager.stopConnection();
        wifiDirectManager.stopDiscovery();

        // success is still true here, so disconnection always runs, and its failure skips the
        // connection.
        if (success) {
            success = doWifiDisconnection();
        }

        if (success) {
            Logger.info(TAG, "NFC connecting to WiFi network '" + configuration.SSID + "'");

            if (reload) {
                id = wifiManager.updateNetwork(configuration);
                if (NO_NETWORK_ID == id) {
                    Logger.warning(TAG, "NFC failed to add WiFi network");
                    return false;
                }
            } else {
                id = wifiManager.addNetwork(configuration);
                if (NO_NETWORK_ID == id) {
                    Logger.warning(TAG, "NFC failed to add WiFi network");
                    return false;
                }
            }

            // The true argument disables the other saved networks, so the device joins this one.
            success = wifiManager.enableNetwork(id, true);
            if (!success) {
                Logger.warning(TAG, "NFC failed to enable WiFi network");
            } else if (reload && (false == wifiManager.reconnect())) {
                Logger.warning(TAG, "NFC failed to reconnect WiFi network");
                success = false;
            } else if (false == wifiManager.saveConfiguration()) {
                Logger.warning(TAG, "NFC failed to save WiFi configuration");
                success = false;
            }

            if (success) {
                Logger.info(TAG, "NFC connected to " + configuration.SSID + " (" + id + ")");
                targetConfiguration = configuration;
            }
        }

        return success;
    }

    private boolean reconnectToWiFi(String ssid, int networkId) {
        // Returns to the pre-switch network. The SSID is quoted to match saved entries, and
        // networkId lets getWifiConfiguration pick the exact entry used before; the update path
        // follows since that entry already exists.
        Logger.info(TAG, "::reconnectToWiFi: " + ssid + ", " + networkId);

        ssid = WifiUtils.quote(ssid);
        WifiConfiguration configuration = getWifiConfiguration(ssid, networkId);
        boolean success = false;

        if (null == configuration) {
            Logger.warning(TAG, "NFC could not find the original network " + ssid);
        } else {
            success = doWifiConnection(configuration, true);
        }

        return success;
    }

    private boolean connectToWifiDirect(String deviceName, String deviceAddress) {
        // Hands the connection to WifiDirectDialog and returns true at once. The outcome arrives
        // later; DismissCallback raises an error when the dialog ends without a printer.
        // deviceName is only logged.
        Logger.error(TAG, "WiFi Direct: Connecting to " + deviceName + " - " + deviceAddress);

        printerManager.setCurrentPrinter((CombinedPrinter) null);

        WifiDirectDialog.show(activity, deviceAddress, null, new DismissCallback());

        return true;
    }

    private boolean connectToWiFi(String ssid, boolean allowBackground) throws ConnectException {
        // Looks the target up in scan results with the bare SSID, while saved networks are
        // searched with the quoted one. With no scan match, it starts a background wait when
        // allowed and otherwise returns false. With a match, an existing saved entry is updated or
        // a new one is added.
        Logger.info(TAG, "::connectToWiFi: " + ssid);

        boolean success = false;

        String preSsid = ssid;
        ssid = WifiUtils.quote(ssid);

        ScanResult scan = findScanResult(preSsid);
        if (null == scan) {
            if (allowBackground) {
                success = startBackgroundWifiConnection();
            }
        } else {
            cancelBackgroundWifiConnection();

            WifiConfiguration configuration = getWifiConfiguration(ssid, NO_NETWORK_ID);
            if (null == configuration) {
                // No saved entry fits, so one is built from the scan; if that fails too,
                // ConnectException is thrown.
                configuration = createWifiConfiguration(ssid, scan);
                if (null == configuration) {
                    throw new ConnectException("NFC could not configure " + ssid);
                }
            } else {
                success = true;
            }

            // success doubles as the reload flag: true when a saved entry was found, so
            // doWifiConnection updates it rather than adding a duplicate.
            success = doWifiConnection(configuration, success);

            // Marks that there is now a switch for disconnectFromNetwork to undo.
            if (!changedNetworks && success) {
                changedNetworks = true;
            }
        }

        return success;
    }

    private WifiConfiguration getWifiConfiguration(String ssid, int preferredId) {
        // Picks a saved network with this quoted SSID: one whose id equals preferredId wins
        // outright, otherwise the first that validateWifiConfiguration accepts. The choice is
        // marked enabled and given priority one above the highest saved, so 3 and 5 give 6; that
        // change is written only when doWifiConnection updates the entry. connectToWiFi passes
        // NO_NETWORK_ID, so there the choice rests on validation alone.
        Logger.info(TAG, "::getWifiConfiguration");

        WifiConfiguration exactMatch = null;
        WifiConfiguration approximateMatch = null;

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration configuration : configuredNetworks) {
            if (ssid.equals(configuration.SSID)) {
                if (configuration.networkId == preferredId) {
                    exactMatch = configuration;
                    Logger.info(TAG, "WifiConfiguration found: " + configuration);
                } else {
                    if (null == exactMatch && null == approximateMatch && validateWifiConfiguration(configuration)) {
                        approximateMatch = configuration;
                        Logger.info(TAG, "Alternate WifiConfiguration found: " + configuration);
                    }
                }
            }

            // Every saved network's priority counts here, not only those with a matching SSID.
            if (maxPriority < configuration.priority) {
                maxPriority = configuration.priority;
            }
        }

        // We adopt the approximate match if one is available and an exact match can't be found
        if (null == exactMatch) {
            exactMatch = approximateMatch;
        }

        if (null != exactMatch) {
            exactMatch.status = WifiConfiguration.Status.ENABLED;
            exactMatch.priority = maxPriority + 1;
        }

        return exactMatch;
    }

    /**
     * Sets if the device has NFC printing event in process.
     *
     * @param status True if the NFC printing event is in process, false otherwise.
     */
    public static void setNfcPerformingTask(boolean status) {
        Logger.info(TAG, "::setNfcPerformingTask: " + nfcTaskRunning + " => " + status);

        nfcTaskRunning = status;
    }

    public static boolean isPrinting() {
        Logger.info(TAG, "::isPrinting: " + printing);

        return printing;
    }

    private boolean isSameNetwork(DeviceInfoImpl deviceInfo) {
        // True for any address getPrinterAddressFromSameNetwork yields, including the Wi-Fi Direct
        // and same-SSID cases.
        Logger.info(TAG, "::isSameNetwork:0");

        return (null != getPrinterAddressFromSameNetwork(deviceInfo));
    }

    private InetAddress getPrinterAddressFromSameNetwork(DeviceInfoImpl deviceInfo) {
        // Finds an address where the printer is reachable without switching, checking three cases
        // in order. If the active Wi-Fi Direct group is named targetSsid, or the connected SSID
        // equals it, the fixed Wi-Fi Direct address is used. Otherwise the tag's primary local
        // address is used when it shares the device's subnet. Returns null when deviceInfo, that
        // address, the device IP or the netmask is missing.
        Logger.info(TAG, "::getPrinterAddressFromSameNetwork");

        InetAddress printerWifiAddress = null;

        if (null != deviceInfo) {
            boolean sameNetwork = false;
            String wifiDevice = EprintApplication.getWifiDirectManager().getGroupName();
            if (null != wifiDevice && null != targetSsid && WifiUtils.isWifiDirectEnabled(context) && targetSsid.equals(wifiDevice)) {
                printerWifiAddress = NetworkConnectivity.resolveHost(WifiUtils.WIFI_DIRECT_IP);
            } else {
                String connectedSsid = com.hp.wifi.handover.WifiUtils.getCurrentSsid(context);
                if (null != connectedSsid && null != targetSsid && targetSsid.equals(connectedSsid)) {
                    printerWifiAddress = NetworkConnectivity.resolveHost(WifiUtils.WIFI_DIRECT_IP);
                } else {
                    ConnectionInfo connectionInfo = deviceInfo.getPrimary();
                    if (null == connectionInfo) {
                        Logger.info(TAG, "No printer connection info");
                    } else {
                        InetAddress printerAddress = connectionInfo.getLocalAddress();
                        if (null == printerAddress) {
                            Logger.info(TAG, "No printer WiFi IP address");
                        } else {
                            Logger.info(TAG, "Printer WiFi IP address: " + printerAddress);

                            int ipAddress = WifiUtils.getWifiIpAddress(EprintApplication.getAppContext());
                            if (0 == ipAddress) {
                                Logger.info(TAG, "Empty device WiFi IP address");
                            } else {
                                Logger.info(TAG, "Device WiFi IP address: " + NetworkConnectivity.intToAddress(ipAddress));

                                int deviceWifiNetMask = WifiUtils.getDeviceWifiNetmask();
                                if (0 == deviceWifiNetMask) {
                                    Logger.info(TAG, "Empty device netmask");
                                } else {
                                    Logger.info(TAG, "Device WiFi netmask: " + NetworkConnectivity.intToAddress(deviceWifiNetMask));

                                    sameNetwork = NetworkConnectivity.isSameNetwork(NetworkConnectivity.ipToInt(printerAddress), ipAddress, deviceWifiNetMask);
                                    if (sameNetwork) {
                                        Logger.info(TAG, "Device and printer seems to be in the same WiFi network");
                                        printerWifiAddress = printerAddress;
                                    } else {
                                        Logger.info(TAG, "Device and printer are in different networks");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return printerWifiAddress;
    }

    /**
     * Gets if the device has NFC printing event in process.
     *
     * @return True if the device has NFC printing event in process, false otherwise.
     */
    public static boolean isNfcPerformingTask() {
        return nfcTaskRunning;
    }

    private void startListeningEvents() {
        Logger.info(TAG, "::startListeningEvents");

        printerManager.addObserver(this);
    }

    private void cancelBackgroundWifiConnection() {
        // Undoes startBackgroundWifiConnection and does nothing when no attempt runs. Pending
        // timeout and scan messages are removed before the receiver goes, so neither fires
        // afterwards. Then Wi-Fi enablement returns to its state at the start, so Wi-Fi turned on
        // only for the attempt is turned off again.
        Logger.info(TAG, "::cancelBackgroundWifiConnection");

        if (null != backgroundReceiver) {
            timeoutHandler.removeCallbacksAndMessages(null);
            scanHandler.removeCallbacksAndMessages(null);
            context.unregisterReceiver(backgroundReceiver);
            backgroundReceiver = null;

            if (wifiManager.isWifiEnabled() != wifiWasEnabled) {
                Logger.info(TAG, "Changing Wi-Fi to " + (wifiWasEnabled ? "enabled" : "disabled"));
                wifiManager.setWifiEnabled(wifiWasEnabled);
            } else {
                Logger.info(TAG, "Keeping Wi-Fi enablement as " + wifiWasEnabled);
            }
        }
    }

    private void stopListeningEvents() {
        Logger.info(TAG, "::stopListeningEvents");

        printerManager.deleteObserver(this);
    }

    private boolean verifyUserSettings() {
        // Reads the tag again to fill targetSsid for the same-network test. Returns true when the
        // preference says not to ask or the printer is already reachable. Otherwise it opens
        // PrinterConnectDialog with this instance on activity's fragment manager and returns
        // false.
        Logger.info(TAG, "::verifyUserSettings");

        NfcMessage nfcMessage = nfcResult.getParsed();
        DeviceInfoImpl deviceInfo = new DeviceInfoImpl(nfcMessage);
        getTargetNetworkData(deviceInfo);
        // Ask the user first when the preference says so and the printer is on another network
        boolean ret = !(needToAsk() && !isSameNetwork(deviceInfo));
        if (!ret) {

            preferencesDialog = new PrinterConnectDialog();
            preferencesDialog.setup(activity, this);
            preferencesDialog.show(activity.getFragmentManager(), "NFC_Preferences_Dialog");

            ret = false;
        }

        return ret;
    }

    private boolean verifyPrerequisites() {
        // With Wi-Fi off, it logs an analytics page for the known screen types, offers Wi-Fi
        // settings in a dialog unless one is already showing, and sends the listener a
        // ConnectException. Missing permissions only return false, with no dialog or callback.
        Logger.info(TAG, "::verifyPrerequisites");

        boolean ready = true;

        if (!com.hp.wifi.handover.WifiUtils.isWifiEnabled(context)) {
            Logger.warning(TAG, "NFC WiFi disabled");

            Intent wifiOffIntent = null;
            if (EprintTabletMainActivity.class.isInstance(activity) || BasePreviewActivity.class.isInstance(activity)) {
                wifiOffIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_NFC_ERROR_WIFI);
            } else if (PrintersActivity.class.isInstance(activity)) {
                wifiOffIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTERS_NFC_ERROR_WIFI);
            }

            if (null != wifiOffIntent) {
                activity.startService(wifiOffIntent);
            }

            if (null == wifiOffDialog || !wifiOffDialog.isShowing()) {
                wifiOffDialog = DialogUtils.showTwoButtonDialog(activity, R.string.cCanceled, R.string.cErrorWifiOffNFC, R.string.cSettings, R.string.cCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityLauncher.safeStartActivity(activity, new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            ready = false;
            if (null != resultListener) {
                resultListener.onConnectionError(new ConnectException("WiFi disabled"));
            }
        } else if (!com.hp.wifi.handover.WifiUtils.hasRequiredPermissions(context)) {
            Logger.warning(TAG, "NFC does not have the necessary network permissions");
            ready = false;
        }

        return ready;
    }

    private boolean ConnectToNfcNetwork() throws ConnectException, ConnectionException {
        // Chooses how to reach targetSsid. The Wi-Fi Direct route needs the tag's capability bit
        // and either an active Wi-Fi Direct connection or a current network that is not wireless
        // direct. It is taken only when a discovered peer is named targetSsid, and it returns
        // before the connecting dialog appears. Otherwise the dialog opens, the current network is
        // recorded once, and connectToWiFi switches with a background wait allowed.
        Logger.info(TAG, "::ConnectToNfcNetwork: " + targetSsid);

        boolean success = false;

        String connectedSsid = com.hp.wifi.handover.WifiUtils.getCurrentSsid(context);
        if (null != connectedSsid && targetSsid.equals(connectedSsid)) {
            success = true;
            // Already on the target network, report the current printer
            if (null != resultListener) {
                resultListener.onPrinterConnected(printerManager.getCurrentPrinter());
            }
        } else {
            boolean wifiDirectConnection = p2pSupported && (InternetController.getInstance().isWifiDirectConnected() || !WifiUtils.isWirelessDirect(context));
            if (wifiDirectConnection) {
                Collection<? extends WifiP2pDevice> p2pDevices = EprintApplication.getWifiDirectManager().getDevices();
                if (null != p2pDevices) {
                    boolean found = false;
                    for (WifiP2pDevice device : p2pDevices) {
                        if (device.deviceName.equals(targetSsid)) {
                            found = true;
                            Logger.info(TAG, "NFC connecting to Wi-Fi Direct " + targetSsid + " side-by-side with " + connectedSsid);
                            return connectToWifiDirect(device.deviceName, device.deviceAddress);
                        }
                    }

                    if (!found) {
                        Logger.info(TAG, "No match in Wi-Fi Direct printer list for " + targetSsid);
                    }
                } else {
                    Logger.error(TAG, "Empty Wi-Fi Direct printer list");
                }
            }

            showConnectingDialog();

            if (null == originalSsid) {
                Logger.info(TAG, "NFC retrieving current WiFi SSID");
                originalSsid = connectedSsid;
                originalNetworkId = wifiManager.getConnectionInfo().getNetworkId();
            }

            Logger.info(TAG, "NFC switching from '" + connectedSsid + "' to '" + targetSsid + "' with saved '" + originalSsid + "'");

            success = connectToWiFi(targetSsid, true);
        }

        return success;
    }

    private void showConnectingDialog() {
        // Any previous dialog is closed first, which also drops queued retries and Wi-Fi Direct
        // dialogs, so only one connecting dialog is tracked.
        Logger.info(TAG, "::showConnectingDialog");

        dismissConnectingDialog();
        connectingDialog = new NfcPrinterConnectingDialog();
        connectingDialog.setup(activity, this);
        connectingDialog.show(activity.getFragmentManager(), "NFC_Connecting_Dialog");
    }

    private int getHigherPriority() {
        // Highest priority among saved networks, never below 0; with none saved it returns 0.
        Logger.info(TAG, "::getHigherPriority");

        int higherValue = 0;
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration configuration : configuredNetworks) {
            higherValue = higherValue < configuration.priority ? configuration.priority : higherValue;
        }

        return higherValue;
    }

    private void resetWifi() {
        // Toggles Wi-Fi off and on, then after 3 s has retryHandler add targetConfiguration again;
        // with no target, only the toggle happens. A failed toggle is logged and does not stop the
        // retry.
        Logger.info(TAG, "::resetWifi");

        Logger.info(TAG, "Changing Wi-Fi to disabled");
        if (!wifiManager.setWifiEnabled(false)) {
            Logger.warning(TAG, "Failed to disable WiFi");
        }

        Logger.info(TAG, "Changing Wi-Fi to enabled");
        if (!wifiManager.setWifiEnabled(true)) {
            Logger.warning(TAG, "Failed to enable WiFi");
        }

        if (null == targetConfiguration) {
            Logger.warning(TAG, "There's no target WiFi network");
        } else {
            Message message = new Message();
            retryHandler.sendMessageDelayed(message, RESET_DELAY_MS);
        }
    }

    private boolean doWifiDisconnection() {
        // Drops the current network if there is one, and returns true when not connected at all. A
        // failed disconnect or save returns false; a failed disable of a wireless direct network
        // is only logged.
        Logger.info(TAG, "::doWifiDisconnection");

        WifiInfo connection = wifiManager.getConnectionInfo();

        if (null != connection && NO_NETWORK_ID != connection.getNetworkId()) {
            Logger.info(TAG, "NFC disconnecting from current WiFi network '" + connection.getSSID() + "'");
            if (!wifiManager.disconnect()) {
                Logger.warning(TAG, "NFC failed to disconnect from current WiFi network");
                return false;
            }

            // Disabling the wireless direct entry as well keeps the device from rejoining it
            // automatically.
            if (WifiUtils.isWirelessDirect(context) && !wifiManager.disableNetwork(connection.getNetworkId())) {
                Logger.error(TAG, "NFC failed to disable Wireless Direct network");
            }

            if (false == wifiManager.saveConfiguration()) {
                Logger.warning(TAG, "NFC failed to save WiFi configuration");
                return false;
            }
        }

        return true;
    }

    public ParseResult parseNfcIntent(Intent intent) {
        // Keeps the result only when parsing reports SUCCESS; any other status or a null result
        // clears nfcResult, so a bad tap also drops an earlier good one.
        Logger.info(TAG, "::nfcParse");

        ParseResult result = NfcTagReader.parseNdefIntent(tagReader, intent);
        if (null != result) {
            ParseStatus status = result.getStatus();
            if (ParseStatus.SUCCESS == status) {
                Logger.info(TAG, "Valid NFC tag parsed");
                nfcResult = result;
                return result;
            } else {
                Logger.warning(TAG, "Invalid NFC tag: " + status);
            }
        }

        Logger.warning(TAG, "Invalid NFC tag");
        nfcResult = null;
        return null;
    }

    public OnAppSelectTouchedPrinterListener getOnPrinterSelectedListener() {
        return onPrinterSelectedListener;
    }

    /**
     * Writes the static field, replacing the listener used by every other instance and by
     * DismissCallback.
     */
    public void setResultListener(ConnectionCallback resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void update(EprintObservable observable, Object data) {
        // Observer hook from PrintersManager. Only PrinterEvent payloads count, and only
        // PRINTER_CHANGED acts, by calling onPrinterFound; status and search events are just
        // logged.
        Logger.info(TAG, "::update");

        if (null == data) {
            Logger.info(TAG, "update with null data");
            return;
        }

        if (!(data instanceof PrinterEvent)) {
            Logger.info(TAG, "update with unknown data");
            return;
        }

        // Events are handled only while this instance shows its connecting dialog or a Wi-Fi
        // Direct dialog is showing.
        if (null == connectingDialog && !EprintApplication.getWifiDirectManager().isWifiDirectDialogShowing()) {
            Logger.info(TAG, "No NFC being performed by this instance");
            return;
        }

        PrinterEvent event = (PrinterEvent) data;
        switch (event.type) {
            case PRINTER_CHANGED:
                Logger.info(TAG, "update new printer is " + printerManager.getCurrentPrinter());

                onPrinterFound();
                break;
            case PRINTER_STATUS_CHANGED:
                PrinterStatus status = (PrinterStatus) event.payload;
                Logger.info(TAG, "update printer status is " + status);

                break;
            case PRINTER_SEARCH:
                Logger.info(TAG, "update searching for printer");
                break;
            default:
                Logger.info(TAG, "update received unknown message");
                break;
        }
    }

    public void getTargetNetworkData(DeviceInfoImpl deviceInfo) {
        // Resets the per-tap fields, then reads the tag's records in order. The device record sets
        // p2pSupported from the port's low bit, the P2P record supplies its device name as
        // targetSsid, and the WSC record supplies an SSID and key.
        Logger.info(TAG, "::getTargetNetworkData");

        targetSsid = null;
        wpsNetworkKey = null;
        carrierKey = null;
        p2pSupported = false;
        printerIp = WifiUtils.WIFI_DIRECT_IP;

        DeviceRecord deviceRecord = deviceInfo.getDeviceRecord();
        if (null != deviceRecord) {
            if (deviceRecord.hasPort() && ((deviceRecord.getPort() & DEFAULT_FLAG) != 0)) {
                Logger.info(TAG, "Printer can do NFC+Wi-Fi Direct");
                p2pSupported = true;
            } else {
                Logger.info(TAG, "Printer cannot do NFC+Wi-Fi Direct");
            }
        }

        WifiP2pRecord p2pRecord = deviceInfo.getP2p();
        if (null != p2pRecord) {
            targetSsid = p2pRecord.getDeviceName();
            carrierKey = p2pRecord.getProductName();
            Logger.info(TAG, "WiFi P2P Carrier Configuration Record SSID: " + targetSsid);
        }

        wpsRecord = deviceInfo.getWsc();
        if (null != wpsRecord) {
            String ssid = wpsRecord.getSsid();
            // The WSC SSID replaces the P2P name only when there was none or both agree; with P2P
            // name A and WSC SSID B, the target stays A and no key is taken.
            if (null == targetSsid || (null != ssid && ssid.equals(targetSsid))) {
                targetSsid = ssid;
                wpsNetworkKey = wpsRecord.getNetworkKey();
                Logger.info(TAG, "Wifi Protected Setup Configuration Token Record SSID: " + targetSsid);
            }
        }
    }

    /**
     * Saves the user NFC preference
     *
     * @param preference true to keep asking before switching networks, false otherwise
     */
    public void saveNfcPreference(Boolean preference) {
        // Written to the same file and key that needToAsk reads.
        Logger.info(TAG, "::saveNfcPreference");

        SharedPreferences settings = EprintApplication.getAppContext().getSharedPreferences("ANALYTICS_SERVICE",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("alwaysAskForNfc", preference);
        editor.apply();
    }

    public void switchToNfcPrinterFromListener(ConnectionCallback listeneer) {
        // Sets the shared listener and runs the full path: it asks the user when needed and looks
        // for the printer on the current network first.
        Logger.error(TAG, "::switchToNfcPrinter:1");

        setResultListener(listeneer);
        switchToNfcPrinter(true, true);
    }

    void switchToNfcPrinterNow(boolean validateUserSettings) {
        // Runs the switch with user-settings validation optional; the same-network check still
        // runs.
        Logger.info(TAG, "::switchToNfcPrinter:0");

        switchToNfcPrinter(validateUserSettings, true);
    }

    public ConnectionCallback getResultListener() {
        return this.resultListener;
    }

    public void nfcOnResume() {
        Logger.error(TAG, "::nfcOnResume");
        // Gives the activity first claim on NFC tag intents while it is in the foreground.
        NfcTagReader.startForegroundDispatch(activity);
    }

    public void nfcOnPause() {
        Logger.error(TAG, "::nfcOnPause");
        // An IllegalStateException from stopping dispatch is caught and ignored.
        try {
            Logger.info(TAG, "NfcHelper::NfcOnPause");
            NfcTagReader.stopForegroundDispatch(activity);
        } catch (IllegalStateException ise) {

        }
    }

    public void nfcOnDestroy() {
        // Pairs with the constructor: stops any background wait and leaves the PrintersManager
        // observers.
        Logger.info(TAG, "::nfcOnDestroy");

        cancelBackgroundWifiConnection();
        stopListeningEvents();
    }

    public void requestRetry() {
        Logger.info(TAG, "::requestRetry");

        if (null == backgroundReceiver) {
            resetWifi();
        }
    }

    public boolean needToAsk() {
        // Defaults to true, so the user is asked until a false preference is saved.
        Logger.info(TAG, "::needToAsk");

        SharedPreferences sharedPreferences = EprintApplication.getAppContext().getSharedPreferences("ANALYTICS_SERVICE",
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("alwaysAskForNfc", true);
    }

    public void cancelExecution() {
        // Tries to restore the earlier network, then reports the cancel to the listener whatever
        // the restore result.
        Logger.info(TAG, "::cancelExecution");

        disconnectFromNetwork();
        if (null != resultListener) {
            resultListener.onConnectionError(new Exception("The user dismiss the switching process"));
        }
    }

    public boolean disconnectFromNetwork() {
        // Puts the device back after a switch. It returns false with state kept when no switch
        // succeeded, when no SSID is known, or while Wi-Fi is off. With an original SSID, the
        // device rejoins it unless already there; a failed rejoin returns false with state kept,
        // so a later call can retry. Without one, it just leaves the current network. On success
        // the saved SSIDs, id, flag and parse result are cleared.
        Logger.info(TAG, "::disconnectFromNetwork");

        boolean success = false;

        if (changedNetworks && (null != originalSsid || null != targetSsid)) {
            if (!com.hp.wifi.handover.WifiUtils.isWifiEnabled(context)) {
                Logger.warning(TAG, "NFC WiFi disabled");
            } else {
                printerManager.setCurrentPrinter((CombinedPrinter) null);
                if (null != originalSsid) {
                    String connectedSsid = com.hp.wifi.handover.WifiUtils.getCurrentSsid(context);
                    if (null == connectedSsid || !originalSsid.equals(connectedSsid)) {
                        Logger.info(TAG, "NFC resuming from '" + targetSsid + "' to '" + originalSsid + "' WiFi networks");

                        if (!reconnectToWiFi(originalSsid, originalNetworkId)) {
                            return success;
                        }
                    }
                } else {
                    // The disconnect result is not checked; the state below is reset either way.
                    doWifiDisconnection();
                }

                changedNetworks = false;
                originalNetworkId = NO_NETWORK_ID;
                originalSsid = null;
                targetSsid = null;
                nfcResult = null;
                success = true;
            }
        }

        return success;
    }

    public void dismissConnectingDialog() {
        // Also drops queued retries and closes every Wi-Fi Direct dialog. The fragment is
        // dismissed only while activity is running, but the field is cleared in every case, so
        // update stops acting on events for this instance.
        Logger.info(TAG, "::dismissConnectingDialog");
        retryHandler.removeCallbacksAndMessages(null);
        if (null != connectingDialog && ActivityTracker.isRunning(activity)) {
            connectingDialog.dismiss();
        }
        connectingDialog = null;
        WifiDirectDialog.dismissAll();
    }

    /**
     * Completion hook for the dialog opened by connectToWifiDirect. Static and Serializable, it
     * holds no instance state and reads the static listener; it reports a cancel only when the
     * dialog ends without a printer.
     */
    public static class DismissCallback implements WifiDirectDialog.CompletionListener, Serializable {
        @Override
        public void onComplete(@NonNull WifiDirectDialog dialog, @Nullable CombinedPrinter printer, @Nullable ConnectionEvents.ConnectionEvent event) {
            if (null != NfcHelper.resultListener && null == printer) {
                NfcHelper.resultListener.onConnectionError(new Exception("The user dismiss the switching process"));
            }
        }
    }

    /**
     * Receives scan-result broadcasts during a background wait and retries connectToWiFi with the
     * background wait disabled, so a network still missing just returns false while the scan
     * handler keeps going. A match cancels the wait inside connectToWiFi, which unregisters this
     * receiver, and any exception ends the attempt through failBackgroundConnection.
     */
    class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            Logger.info(TAG, "::WifiScanReceiver:onReceive");

            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // Results that arrive after cancelBackgroundWifiConnection cleared the field are
                // ignored.
                if (null == backgroundReceiver) {
                    Logger.info(TAG, "Ignoring scan results since not doing background connection");
                } else {
                    try {
                        Logger.info(TAG, "Retrying connection after Wi-Fi scan");
                        connectToWiFi(targetSsid, false);
                    } catch (Exception e) {
                        Logger.error(TAG, "Failed to connect, doing another scan");
                        failBackgroundConnection();
                    }
                }
            }
        }
    }
}
