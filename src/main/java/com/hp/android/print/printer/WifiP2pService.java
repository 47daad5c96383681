/*
 * Runs Wi-Fi P2P printer discovery and connection as an Android service. Callers either bind
 * through bind and unbind, which resume the helper and start peer discovery, or start the service
 * with an intent whose action is queued to ServiceHandler on a shared looper. That handler stores
 * the action in mAction and passes it to WifiP2pHelper for discovery, connection or disconnection,
 * then stops itself for that start id. Peer-list changes come back through BroadcastCallback.
 * Depending on the last action, it either broadcasts every printer peer or asks the wPrint
 * connection for the status of a connected printer, and PrinterStatusHandler re-broadcasts the
 * reply.
 */
package com.hp.android.print.printer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.job.WPrintUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.NetworkUtils;
import com.hp.android.print.utils.ThreadUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.print.wifip2p.WifiP2pActionListener;
import com.hp.android.print.wifip2p.WifiP2pBroadcastCallback;
import com.hp.android.print.wifip2p.WifiP2pHelper;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.local.operation.wprint.WPrintConnection;
import com.hp.eprint.wifip2p.data.WifiP2pPrinter;

import org.ralvino.PrintAPIsMap;

/**
 * Service to find and control Wi-Fi P2P printers
 */
public class WifiP2pService extends Service {
    private static final String TAG = WifiP2pService.class.getName();
    /**
     * Static application context used for binding and broadcasts, because the static bind and
     * unbind methods have no service instance to use.
     */
    private static final Context mContext = EprintApplication.getAppContext();
    private static final String NAME = WifiP2pService.class.getSimpleName();
    /**
     * Every handler in this class is built on this one looper. Start commands, discovery retries
     * and status replies are therefore delivered through the same message queue.
     */
    private static final Looper mLooper = ThreadUtils.getLooper("$" + NAME);
    /**
     * Bundle key under which onStartCommand stores the start intent, and from which ServiceHandler
     * reads it back.
     */
    private static final String DATA = "DATA";
    /**
     * Static so that bind and unbind share it. A non-null value means bind has already run: a
     * second bind only logs, and unbind does nothing while it is null.
     */
    private static ServiceConnection mServiceConnection = null;
    private ServiceHandler mServiceHandler = new ServiceHandler(mLooper);
    private BroadcastCallback mBroadcastCallback = new BroadcastCallback();
    /**
     * Java runs field initialisers in textual order, so mBroadcastCallback must be declared above
     * this line. Otherwise the helper would receive null as its callback.
     */
    private WifiP2pHelper mWifiP2pHelper = new WifiP2pHelper(null, mBroadcastCallback);
    /**
     * Action of the most recent start intent. It stays set after the command finishes, because
     * BroadcastCallback reads it later to choose which broadcast a peer change produces.
     */
    private String mAction = null;
    /**
     * Limits broadcastSuggestedPrinter to one successful status request per findSuggestedPrinter
     * call. findSuggestedPrinter clears it again.
     */
    private boolean mSuggestionSent = false;
    /**
     * The connection target is kept in fields so the no-argument connectPrinter can still use it
     * when it runs later from a discovery callback.
     */
    private String mDeviceName = null;
    private String mDeviceAddress = null;
    private String mDevicePassword = null;
    private boolean mRetry = false;

    /**
     * Delay in milliseconds before findAllPrinters retries discovery after a failure.
     */
    private final static int RETRY_FIND_ALL_PRINTERS_DELAY = 3000;

    public WifiP2pService() {
        Log.d(TAG, "::Constructor");
    }

    /*
     * Binds to service
     */
    public static void bind() {
        Log.d(TAG, "::bind");
        if (mServiceConnection != null) {
            Log.d(TAG, "setup already done");
        } else {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "::mServiceConnection:onServiceConnected");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "::mServiceConnection:onServiceDisconnected");
                }
            };
            // The intent names this class explicitly, so the action string does not choose the
            // service. If the same action arrives as a start command, ServiceHandler ignores it.
            Intent serviceIntent = new Intent("com.hpeprint.intent.action.BIND_SERVICE", null, mContext, WifiP2pService.class);
            // If binding fails, mServiceConnection stays set. A later bind call then logs "setup
            // already done" and does not try again.
            if (!mContext.bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE)) {
                Log.e(TAG, "Failed binding WifiP2pService");
            }
        }
    }

    /*
     * Unbinds from service
     */
    public static void unbind() {
        Log.d(TAG, "::unbind");
        if (mServiceConnection == null) {
            Log.d(TAG, "cleanup already done");
            return;
        }
        mContext.unbindService(mServiceConnection);
        // Cleared so that the next bind call builds and binds a new connection.
        mServiceConnection = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "::onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "::onBind");
        // Resumes the helper and starts discovery with no listener, unless a P2P connection
        // already exists. Results arrive only as peer-change broadcasts to BroadcastCallback.
        mWifiP2pHelper.wifiP2pOnResume();
        if (!WifiP2pHelper.isWifiP2pConnected()) {
            mWifiP2pHelper.discoverPeers(null);
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "::onUnbind");
        // Pauses the helper, matching the wifiP2pOnResume call in onBind.
        mWifiP2pHelper.wifiP2pOnPause();
        super.onUnbind(intent);
        // Returning true makes a later bind go to onRebind instead of onBind, and onRebind repeats
        // the resume and discovery done in onBind.
        return true; // onRebind() is going to be called
    }

    @Override
    public void onRebind(Intent intent) {
        // A rebind repeats the resume and discovery steps of onBind.
        onBind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "::onDestroy");
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     * @param intent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent travels in a Bundle and startId in arg1 so the handler can call
        // stopSelf(startId). That call stops the service only if no newer start has arrived.
        // START_NOT_STICKY keeps the system from restarting the service with a null intent, which
        // the handler would dereference.
        Log.d(TAG, "::onStartCommand");
        Bundle bundle = new Bundle();
        bundle.putParcelable(DATA, intent);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.setData(bundle);
        mServiceHandler.sendMessage(msg);
        return Service.START_NOT_STICKY;
    }

    /*
     * Triggers printer peer discovery
     */
    private void findSuggestedPrinter() {
        Log.d(TAG, "::findSuggestedPrinter");
        // Cleared so that the next peer-change broadcast may send a new suggestion.
        mSuggestionSent = false;
        WifiP2pManager.ActionListener actionListener = new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "::findSuggestedPrinter:onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                Log.d(TAG, "::findSuggestedPrinter:onFailure: " + WifiP2pHelper.reasonString(reason));
            }
        };
        // The listener only logs. Suggestions come from BroadcastCallback, since mAction is
        // FIND_SUGGESTED_PRINTER while this runs.
        mWifiP2pHelper.discoverPeers(actionListener);
    }

    /*
     * Triggers printer peer discovery
     */
    private void findAllPrinters() {
        Log.d(TAG, "::findAllPrinters");
        WifiP2pManager.ActionListener actionListener = new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "::findAllPrinters:onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                Log.d(TAG, "::findAllPrinters:onFailure: " + WifiP2pHelper.reasonString(reason));

                // Schedules one retry on retryFindAllPrintersHandler after 3000 ms. The message
                // carries no data; only its arrival matters.
                retryFindAllPrintersHandler.sendMessageDelayed(new Message(), RETRY_FIND_ALL_PRINTERS_DELAY);
            }
        };
        mWifiP2pHelper.discoverPeers(actionListener);
    }

    /*
     * Finds a single printer. Not supported for Wi-Fi Direct
     * @param intent
     */
    private void findSinglePrinter(Intent intent) {
        // No discovery is started for this action; the command only logs.
        Log.d(TAG, "::findSinglePrinter: Not supported");
    }

    /*
     * Connects to a specific printer
     *
     * @param intent
     */
    private void connectPrinter(Intent intent) {
        Bundle bundle;
        Log.d(TAG, "::connectPrinter:0");
        // Reads the connection target from the extras: the model is passed to the helper as the
        // device name, and the net name as the address.
        bundle = intent.getExtras();

        mDeviceName = bundle.getString("org.ralvino.intent.extra.PRINTER_MODEL");
        mDeviceAddress = bundle.getString("org.ralvino.intent.extra.PRINTER_NET_NAME");
        mDevicePassword = bundle.getString("com.hpeprint.intent.extra.NFC_PASSWORD");
        // With the retry flag set, a new discovery runs first, and the connect happens only after
        // discovery starts successfully. For example, if WIFIP2P_RETRY is true and discoverPeers
        // fails, PRINTER_NOT_FOUND is broadcast with no connect attempt.
        mRetry = bundle.getBoolean("com.hpeprint.intent.extra.WIFIP2P_RETRY", false);

        if (mRetry) {
            WifiP2pManager.ActionListener actionListener = new WifiP2pManager.ActionListener() {
                @Override

                public void onSuccess() {
                    Log.d(TAG, "::connectPrinter:0:discoverPeers:onSuccess");
                    connectPrinter();
                }

                @Override
                public void onFailure(int reason) {
                    Log.d(TAG, "::connectPrinter:0:discoverPeers:onFailure: " + WifiP2pHelper.reasonString(reason));
                    broadcastPrinterNotFound();
                }
            };
            mWifiP2pHelper.discoverPeers(actionListener);
        } else {
            connectPrinter();
        }
    }

    /*
     * Connects to a specific printer
     *
     */
    private void connectPrinter() {
        // Uses the fields set by connectPrinter(Intent), so it must run after that method. Success
        // only logs, and the resulting connection-changed broadcast is only logged too. A failure
        // broadcasts PRINTER_NOT_FOUND.
        Log.d(TAG, "::connectPrinter:1");
        WifiP2pActionListener actionListener = new WifiP2pActionListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                Log.d(TAG, "::connectPrinter:onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                Log.d(TAG, "::connectPrinter:onFailure: " + WifiP2pHelper.reasonString(reason));
                broadcastPrinterNotFound();
            }
        };
        mWifiP2pHelper.connect(mDeviceName, mDeviceAddress, mDevicePassword, actionListener);
    }

    /*
     * Disconnects from a single printer
     */
    private void disconnectPrinter() {
        Log.d(TAG, "::disconnectPrinter");
        mWifiP2pHelper.disconnect();
    }

    /*
     * Triggered when a printer peer is discovered
     */
    private void broadcastAllPrinters() {
        Log.d(TAG, "::broadcastAllPrinters");

        // Sends one PRINTER_FOUND broadcast, with the WIFIP2P category, for each peer that passes
        // isPrinterPeer. For example, three peers of which two are printers give two broadcasts
        // and a count of 2. This runs on every peer change, so the same printer can be announced
        // repeatedly.
        int hpPrinterCounter = 0;
        WifiP2pDeviceList peers = WifiP2pHelper.getWifiP2pDeviceList();

        if (peers == null) {
            Log.d(TAG, "Empty peer list");
        } else {
            for (WifiP2pDevice peer : peers.getDeviceList()) {
                if (WifiP2pHelper.isPrinterPeer(peer)) {
                    Log.d(TAG, "Adding Peer: " + peer.deviceName + "@" + peer.deviceAddress + " => " + peer.primaryDeviceType);
                    WifiP2pPrinter wifiP2pPrinter = new WifiP2pPrinter(peer);
                    Bundle bundle = wifiP2pPrinter.getIntentBundle();
                    Intent broadcastIntent = new Intent("org.ralvino.intent.action.PRINTER_FOUND");
                    broadcastIntent.addCategory("com.hpeprint.intent.category.WIFIP2P");
                    broadcastIntent.putExtras(bundle);
                    mContext.sendBroadcast(broadcastIntent);
                    ++hpPrinterCounter;
                } else {
                    Log.d(TAG, "Ignoring peer: " + peer.deviceName + "@" + peer.deviceAddress + " => " + peer.primaryDeviceType);
                }
            }
            Log.d(TAG, "Number of HP printers: " + hpPrinterCounter);
        }
    }

    /*
     * Triggered when a printer peer is suggested to be connected to
     */
    private void broadcastSuggestedPrinter() {
        Log.d(TAG, "::broadcastSuggestedPrinter");

        // Once a request has been sent, later peer changes do nothing until findSuggestedPrinter
        // clears the flag.
        if (mSuggestionSent) {
            Log.d(TAG, "Suggestion already sent");
            return;
        }

        WifiP2pDeviceList peers = WifiP2pHelper.getWifiP2pDeviceList();

        if (peers == null) {
            Log.d(TAG, "Empty peer list");
        } else {
            for (WifiP2pDevice peer : peers.getDeviceList()) {
                // Only printer peers whose status is CONNECTED are suggested. Every other peer is
                // logged with its status and skipped.
                if (WifiP2pHelper.isPrinterPeer(peer) && (peer.status == WifiP2pDevice.CONNECTED)) {
                    Log.d(TAG, "Suggesting connected peer: " + peer.deviceName + "@" + peer.deviceAddress);
                    // The reply handler's LocalPrinter uses the same fixed address that the
                    // request sends as printer-address. The two empty strings are its other
                    // constructor arguments.
                    PrinterStatusHandler handler = new PrinterStatusHandler("com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND",
                            new LocalPrinter(NetworkUtils.convertIpToInetAddress("192.168.223.1"), "", ""));
                    Messenger messenger = new Messenger(handler);

                    Intent request = new Intent("org.ralvino.intent.ACTION_GET_PRINT_OPTIONS_AND_STATUS");
                    request.putExtra("printer-address", "192.168.223.1");
                    // Asks wPrint to refresh capabilities rather than reuse earlier ones. The
                    // reply then carries the capabilities that PrinterStatusHandler converts.
                    request.putExtra("refresh-capabilities", true);

                    try {
                        WPrintConnection.getConnection().send(request, messenger);
                        // Set only after send returns without an exception. A failed send leaves
                        // the flag clear, so the next peer change tries again.
                        mSuggestionSent = true;
                    } catch (Exception e) {
                        Log.e(TAG, NAME, e);
                    }
                } else {
                    Log.d(TAG, "Ignoring peer for suggestion: " + peer.deviceName + "@" + peer.deviceAddress + " => " + peer.primaryDeviceType + "[" + peer.status + "]");
                }
            }
        }
    }

    /*
     * Notifies that the requested printer was not found
     */
    private void broadcastPrinterNotFound() {
        Log.d(TAG, "::broadcastPrinterNotFound");

        // The broadcast carries no extras, only the WIFIP2P category, so receivers cannot tell
        // which printer failed.
        Intent intent = new Intent("com.hpeprint.intent.action.PRINTER_NOT_FOUND");
        intent.addCategory("com.hpeprint.intent.category.WIFIP2P");
        mContext.sendBroadcast(intent);
    }

    /**
     * Extracts parameters from wPrint and re-broadcasts with relevant data
     */
    private static class PrinterStatusHandler extends Handler {
        /**
         * Action for the re-broadcast, and the printer record filled in from the reply. Each
         * handler instance serves the single request it was created for.
         */
        private String returnAction = null;
        private LocalPrinter localPrinter = null;

        /**
         * @param returnAction
         */
        public PrinterStatusHandler(String returnAction, LocalPrinter localPrinter) {
            // Being a static nested class, it holds no reference to the service. It still runs on
            // the shared looper, in order with the service's commands.
            super(mLooper);
            this.returnAction = returnAction;
            this.localPrinter = localPrinter;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message message) {
            Log.d(TAG, "::PrinterStatusHandler:handleMessage");

            // Extracting the intent and retrieving the bundle
            if (message != null && message.obj instanceof Intent) {
                Intent intent = (Intent) message.obj;
                String action = intent.getAction();

                // Only the capabilities-and-status reply is handled. Any other action is logged as
                // invalid and nothing is broadcast.
                if (action != null && "org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES_STATUS".equals(action)) {
                    Bundle bundle = intent.getExtras();
                    Log.d(TAG, ":PrinterCapabilitiesHandler:Bundle = " + UiUtils.bundleToString(bundle));

                    // Converting extras to those used by PrintAPIs
                    // These are the Print API extras related to print options
                    Bundle printApiPrinter = PrintAPIsMap.convertPrintCapabilitiesFromWprintToPrintAPI(bundle);

                    // Adding Print API extras related to printer discovery
                    localPrinter.setModel(PrintAPIsMap.getWprintPrinterModel(bundle));
                    localPrinter.setStatus(WPrintUtils.convertPrinterStatus(bundle));
                    localPrinter.setPrinterImages(PrintAPIsMap.getWprintPrinterImages(bundle));
                    localPrinter.setDeviceID(PrintAPIsMap.getWprintDeviceID(bundle));

                    // The printer bundle is taken after the four setters above, so it includes the
                    // model, status, images and device ID from the reply.
                    Bundle printer = localPrinter.getIntentBundle();
                    // The converted capabilities' model entry is removed so that putAll below does
                    // not overwrite the model set from getWprintPrinterModel. Any other key
                    // present in both bundles takes the converted capabilities' value.
                    printApiPrinter.remove("org.ralvino.intent.extra.PRINTER_MODEL"); // Clear previous value
                    // Marks the broadcast as carrying resolved capabilities and tags it with the
                    // WIFIP2P sub-category.
                    printApiPrinter.putBoolean("com.hpeprint.intent.extra.PRINTER_CAPABILITIES_RESOLVED", true);
                    printApiPrinter.putString("com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY", "com.hpeprint.intent.category.WIFIP2P");

                    Log.d(TAG, NAME + ":PrinterCapabilitiesHandler: Original printer extras: " + printer);
                    printer.putAll(printApiPrinter);
                    Log.d(TAG, NAME + ":PrinterCapabilitiesHandler: Updated printer extras: " + printer);
                    Intent broadcast = new Intent(returnAction);
                    broadcast.putExtras(printer);
                    mContext.sendBroadcast(broadcast);
                } else {
                    Log.e(TAG, "Invalid action: " + action);
                }
            } else {
                Log.e(TAG, ":Did not received an intent object");
            }
        }
    }

    /**
     * Receives Wi-Fi P2P broadcasts
     */
    public class BroadcastCallback extends WifiP2pBroadcastCallback {
        @Override
        public void onReceive(Intent intent) {
            Log.d(TAG, "::BroadcastCallback:onReceive");

            // Only a peers-changed broadcast triggers work; the other P2P actions are just logged.
            // After a FIND_SUGGESTED_PRINTER command, a peer change sends a suggestion. After any
            // other action, including CONNECT, or when mAction is still null after a plain bind,
            // it broadcasts all printers.
            String action = intent.getAction();
            Log.d(TAG, "Received action: " + action);

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                Log.d(TAG, "Received P2P state changed");
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                Log.d(TAG, "Received P2P peers changed");
                if ("com.hpeprint.intent.action.FIND_SUGGESTED_PRINTER".equals(mAction)) {
                    Log.d(TAG, "Broadcasting fresh suggested printer...");
                    broadcastSuggestedPrinter();
                } else {
                    broadcastAllPrinters();
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                Log.d(TAG, "Received P2P connection changed");
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                Log.d(TAG, "Received P2P device changed");
            } else {
                Log.e(TAG, "Unexpected action");
            }
        }
    }

    /**
     * Inner class, so it can set mAction and call stopSelf on the service. Each start command
     * reaches handleMessage on the shared looper.
     */
    private final class ServiceHandler extends Handler {
        /**
         * Default constructor
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            Log.d(TAG, "::ServiceHandler:handleMessage");

            intent = msg.getData().getParcelable(DATA);
            // Kept in a field, because BroadcastCallback consults it after this message has been
            // handled.
            mAction = intent.getAction();
            if (mAction == null) {
                Log.w(TAG, "Started with no defined action. Quitting");
                // Stops for this start id only. A newer pending command or a bound client keeps
                // the service alive.
                stopSelf(msg.arg1);
            } else {
                Log.d(TAG, "Started with action " + mAction);

                // When WifiUtils.isWirelessDirect reports true, every action except DISCONNECT is
                // skipped. The start id is still stopped below.
                if (WifiUtils.isWirelessDirect(mContext) && !"com.hpeprint.intent.action.DISCONNECT".equals(mAction)) {
                    Log.d(TAG, "Wi-Fi Direct not supported when connected to Wireless Direct");
                } else if ("com.hpeprint.intent.action.BIND_SERVICE".equals(mAction) || "com.hpeprint.intent.action.UNBIND_SERVICE".equals(mAction)){
                  // We'll just wait for a FIND request as we already handled this on onBind()
                } else if ("com.hpeprint.intent.action.FIND_SUGGESTED_PRINTER".equals(mAction)) {
                    // The BIND and UNBIND actions above need no work here, because onBind and
                    // onUnbind already handle binding.
                    findSuggestedPrinter();
                } else if ("org.ralvino.intent.action.FIND_PRINTER".equals(mAction)) {
                    findAllPrinters();
                } else if ("com.hpeprint.intent.action.FIND_SINGLE_PRINTER".equals(mAction)) {
                    findSinglePrinter(intent);
                } else if ("com.hpeprint.intent.action.CONNECT".equals(mAction)) {
                    connectPrinter(intent);
                } else if ("com.hpeprint.intent.action.DISCONNECT".equals(mAction)) {
                    disconnectPrinter();
                } else {
                    Log.e(TAG, "Invalid command: " + mAction);
                }

                // Runs after dispatch. Discovery and connection continue asynchronously through
                // helper callbacks even if the service then stops for this id.
                stopSelf(msg.arg1);
            }
        }
    };

    /**
     * Overrides dispatchMessage rather than handleMessage, so it acts on every message sent to it.
     * findAllPrinters is the only sender.
     */
    private Handler retryFindAllPrintersHandler = new Handler(mLooper) {

        @Override
        public void dispatchMessage(Message msg) {
            // The default dispatch does nothing for these bare messages, because handleMessage is
            // not overridden.
            super.dispatchMessage(msg);

            Log.d(TAG, "::retryFindAllPrintersHandler");

            WifiP2pManager.ActionListener actionListener = new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "::retryFindAllPrintersHandler:onSuccess");
                }

                @Override
                public void onFailure(int reason) {
                    // A failure here only logs and schedules nothing. Each failed findAllPrinters
                    // discovery therefore gets at most one retry.
                    Log.d(TAG, "::retryFindAllPrintersHandler:onFailure: " + WifiP2pHelper.reasonString(reason));
                }
            };
            mWifiP2pHelper.discoverPeers(actionListener);
        }
    };

    /**
     * Wireless Printing Service Receiver
     */
    public static class Receiver extends ServiceReceiver {
        @Override
        protected Class<? extends Service> getServiceClass() {
            // Gives the inherited ServiceReceiver logic this service's class.
            return WifiP2pService.class;
        }
    }
}
