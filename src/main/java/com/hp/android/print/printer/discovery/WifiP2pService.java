/*
 * Runs Wi-Fi Direct printer search and connection as an Android service whose start commands are
 * queued on one worker looper. onStartCommand wraps each Intent in a Message, and ServiceHandler
 * picks the work by action string. Printers are reported by BroadcastCallback, which the
 * controller gets at construction: on a peers-changed event, broadcastAllPrinters sends one
 * PRINTER_FOUND per newly seen peer in the current search. A connect that fails with BUSY is
 * requeued on serviceHandler after a delay, and a failed search is retried once through
 * retryHandler. Binding registers the controller and unbinding unregisters it.
 */
package com.hp.android.print.printer.discovery;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.LooperUtils;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.print.wifidirect.ConnectListener;
import com.hp.android.print.wifip2p.WifiP2pBroadcastCallback;
import com.hp.android.print.wifidirect.WifiP2pController;
import com.hp.eprint.wifip2p.data.WifiP2pPrinter;

import java.util.ArrayList;
import java.util.HashMap;

public class WifiP2pService extends Service {

    private final static String TAG = WifiP2pService.class.getName();
    private final static Context APP_CONTEXT = EprintApplication.getAppContext();
    private final static String EXTRA_DATA = "DATA";
    private static final String SIMPLE_NAME = WifiP2pService.class.getSimpleName();
    /**
     * Static, so it is created once and shared by serviceHandler and retryHandler of every
     * instance. Messages for both handlers are therefore handled one at a time on the same thread.
     */
    private static final Looper WORKER_LOOPER = LooperUtils.createLooper('$' + SIMPLE_NAME);
    private static final int RETRY_DELAY_MS = 3000;
    /**
     * Marks delayed reconnect messages, so handleMessage does not call stopSelf for them and
     * disconnectPrinter can remove them by this code.
     */
    private static final int WHAT_RETRY_CONNECT = 123;
    private static final int FIND_DELAY_MS = 3000;

    /**
     * Non-null exactly while bind has set up a connection that unbind has not released; both
     * static methods use it to make repeated calls no-ops.
     */
    private static ServiceConnection CONNECTION = null;

    public static void bind() {
        Logger.debug(TAG, "::bind");

        if (WifiP2pService.CONNECTION != null) {
            Logger.debug(TAG, "setup already done");
            return;
        }

        // Bind to the service, creating it if needed
        WifiP2pService.CONNECTION = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Logger.debug(TAG, "::mServiceConnection:onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Logger.debug(TAG, "::mServiceConnection:onServiceDisconnected");
            }
        };
        // An explicit component Intent, so it resolves to this service class whatever the action
        // string is.
        final Intent bindIntent = new Intent("com.hpeprint.intent.action.BIND_SERVICE", null, APP_CONTEXT, WifiP2pService.class);
        if (!APP_CONTEXT.bindService(bindIntent, CONNECTION, Context.BIND_AUTO_CREATE)) {
            Logger.error(TAG, "Failed binding WifiP2pService");
        }
    }

    /**
     * Keys from the controller's peer map that were already broadcast. Only findAllPrinters
     * replaces the list, so each new search reports every peer again, while START_DISCOVERY reuses
     * the old list.
     */
    private ArrayList<String> foundPrinterIds = new ArrayList<String>();
    // Set by a search and cleared by a stop, so a failure answered after the stop does not
    // restart the search.
    private volatile boolean findingPrinters = false;

    /**
     * Logs that the action is not supported and does nothing else, so FIND_SINGLE_PRINTER has no
     * effect.
     */
    private void findSinglePrinter(final Intent intent) {
        Logger.debug(TAG, "::findSinglePrinter: Not supported");
    }

    public static void unbind() {
        Logger.debug(TAG, "::unbind");
        if (WifiP2pService.CONNECTION == null) {
            Logger.debug(TAG, "cleanup already done");
            return;
        }
        APP_CONTEXT.unbindService(CONNECTION);
        WifiP2pService.CONNECTION = null;
    }

    /**
     * Starts peer discovery without touching findingPrinters or foundPrinterIds; the outcome is
     * only logged and not retried, and found peers arrive through BroadcastCallback.
     */
    private void startDiscovery(final Intent intent) {
        Logger.debug(TAG, "::startDiscovery");
        if (!WifiP2pController.isAvailable()){
            Logger.debug(TAG, "::startDiscovery:Rejected");
            return;
        }
        Logger.debug(TAG, "::startDiscovery:Accepted");

        discoveryManager.discoverPeers(new WifiP2pManager.ActionListener() {
            @Override
            public void onFailure(final int reason) {
                Logger.debug(TAG, "::startDiscovery:discoverPeers:onFailure: " +
                        WifiP2pController.reasonToString(reason));
            }

            @Override
            public void onSuccess() {
                Logger.debug(TAG, "::startDiscovery:discoverPeers:onSuccess");
            }
        });
    }

    private void stopDiscovery(final Intent intent) {
        Logger.debug(TAG, "::stopDiscovery");
        if (!WifiP2pController.isAvailable()){
            Logger.debug(TAG, "::stopDiscovery:Rejected");
            return;
        }
        Logger.debug(TAG, "::stopDiscovery:Accepted");
        // Cleared before pending retries are removed, so a search failure reported after this
        // point cannot queue another retry.
        findingPrinters = false;
        retryHandler.removeCallbacksAndMessages(null);

        discoveryManager.stopPeerDiscovery(new WifiP2pManager.ActionListener() {
            @Override
            public void onFailure(final int reason) {
                Logger.debug(TAG, "::stopDiscovery:discoverPeers:onFailure: " +
                        WifiP2pController.reasonToString(reason));
            }

            @Override
            public void onSuccess() {
                Logger.debug(TAG, "::stopDiscovery:discoverPeers:onSuccess");
            }
        });
    }

    /**
     * Set by connectPrinter from the CONNECT extras and read by connectPrinterDirect; each
     * CONNECT, including a delayed retry, overwrites all three.
     */
    private String printerModel = null;
    private String printerNetName = null;
    private String nfcPassword = null;

    private void connectPrinter(final Intent intent) {
        Logger.debug(TAG, "::connectPrinter:0");
        // Expects extras: getExtras returns null for an Intent with none, and the next line would
        // then throw.
        final Bundle extras = intent.getExtras();

        printerModel = extras.getString("org.ralvino.intent.extra.PRINTER_MODEL");
        printerNetName = extras.getString("org.ralvino.intent.extra.PRINTER_NET_NAME");
        nfcPassword = extras.getString("com.hpeprint.intent.extra.NFC_PASSWORD");

        // Example: CONNECT with RETRY true runs discoverPeers; on success a clone without the flag
        // goes to connectPrinterDirect. If that connect fails with BUSY, the clone is requeued,
        // and 3 s later connectPrinter sees retry false and connects directly without discovering
        // again.
        final boolean retry = extras.getBoolean("com.hpeprint.intent.extra.WIFIP2P_RETRY", false);
        if (retry){
            discoveryManager.discoverPeers(new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(final int reason) {
                    Logger.debug(TAG, "::connectPrinter:0:discoverPeers:onFailure: " +
                            WifiP2pController.reasonToString(reason));

                    // BUSY from discovery requeues the original Intent, flag still set, so the
                    // whole discover-then-connect sequence runs again; any other reason ends the
                    // attempt with PRINTER_NOT_FOUND.
                    if (reason == WifiP2pManager.BUSY) {
                        retryConnect(intent);
                    } else {
                        broadcastPrinterNotFound();
                    }
                }

                @Override
                public void onSuccess() {
                    Logger.debug(TAG, "::connectPrinter:0:discoverPeers:onSuccess");
                    // Cloned so the Intent held by a pending retry message keeps its flag.
                    final Intent intentWithoutRetry = (Intent)intent.clone();
                    intentWithoutRetry.removeExtra("com.hpeprint.intent.extra.WIFIP2P_RETRY");
                    connectPrinterDirect(intentWithoutRetry);
                }
            });
        } else {
            connectPrinterDirect(intent);
        }
    }

    private void findAllPrinters() {
        Logger.debug(TAG, "::findAllPrinters");
        if (!WifiP2pController.isAvailable()) {
            Logger.debug(TAG, "::findAllPrinters:Rejected");
            return;
        }
        Logger.debug(TAG, "::findAllPrinters:Accepted");

        // A fresh list, so peers reported by an earlier search are broadcast again.
        foundPrinterIds = new ArrayList<String>();
        findingPrinters = true;
        discoveryManager.discoverPeers(new WifiP2pManager.ActionListener() {
            @Override
            public void onFailure(final int reason) {
                Logger.debug(TAG, "::findAllPrinters:onFailure: " +
                        WifiP2pController.reasonToString(reason));
                if (!findingPrinters) {
                    return;
                }
                // An empty message is enough: retryHandler ignores the content and starts
                // discovery for any message. Its own failure is only logged, so each failed search
                // gets at most one retry.
                final Message message = new Message();
                retryHandler.sendMessageDelayed(message, FIND_DELAY_MS);
            }

            @Override
            public void onSuccess() {
                Logger.debug(TAG, "::findAllPrinters:onSuccess");
            }
        });
    }

    /**
     * Connects with the fields stored by connectPrinter; the Intent is used only to requeue the
     * attempt. Success is only logged.
     */
    private void connectPrinterDirect(final Intent intent) {
        Logger.debug(TAG, "::connectPrinter:1");

        discoveryManager.connect(printerModel, printerNetName, nfcPassword, new ConnectListener() {
            @Override
            public void onFailure(final int reason) {
                Logger.debug(TAG, "::connectPrinter:onFailure: " +
                    WifiP2pController.reasonToString(reason));

                // Each BUSY schedules another attempt, so retries go on until a different result
                // or a DISCONNECT removes the pending message.
                if (reason == WifiP2pManager.BUSY) {
                    retryConnect(intent);
                } else {
                    broadcastPrinterNotFound();
                }
            }

            @Override
            public void onSuccess(final CombinedPrinter combinedPrinter) {
                Logger.debug(TAG, "::connectPrinter:onSuccess");
            }
        });
    }

    private void broadcastPrinterNotFound() {
        Logger.debug(TAG, "::broadcastPrinterNotFound");
        // Receivers can tell this Wi-Fi Direct failure apart by the WIFIP2P category added below.
        final Intent intent = new Intent("com.hpeprint.intent.action.PRINTER_NOT_FOUND");
        intent.addCategory("com.hpeprint.intent.category.WIFIP2P");
        APP_CONTEXT.sendBroadcast(intent);
    }

    /**
     * Wraps the Intent as onStartCommand does, but with arg1 -1 and what WHAT_RETRY_CONNECT.
     * handleMessage therefore skips stopSelf for it, and no start id is consumed by a retry.
     */
    private void retryConnect(final Intent intent) {
        Logger.debug(TAG, "Retrying connecting to printer");

        final Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_DATA, intent);

        final Message msg = serviceHandler.obtainMessage();
        msg.arg1 = -1;
        msg.setData(bundle);
        msg.setData(bundle);
        msg.what = WHAT_RETRY_CONNECT;
        serviceHandler.sendMessageDelayed(msg, RETRY_DELAY_MS);
    }

    /**
     * Pending reconnects are dropped first so a queued retry cannot reconnect after the
     * disconnect.
     */
    private void disconnectPrinter() {
        Logger.debug(TAG, "::disconnectPrinter");
        serviceHandler.removeMessages(WHAT_RETRY_CONNECT);

        discoveryManager.disconnect();
    }

    /**
     * Broadcasts only keys not yet in foundPrinterIds. Example: peers {A, B} then {A, B, C}
     * broadcast A and B on the first event and only C on the second. A null or empty map is only
     * logged.
     */
    private void broadcastAllPrinters() {
        Logger.debug(TAG, "::broadcastAllPrinters");
        final HashMap<String, WifiP2pDevice> printers = WifiP2pController.getPeers();
        if ((printers == null) || (printers.size() <= 0)) {
            Logger.debug(TAG, "Empty printer list");
        } else {
            for (final String key : printers.keySet()) {
                if (!foundPrinterIds.contains(key)) {
                    foundPrinterIds.add(key);

                    final WifiP2pDevice device = printers.get(key);
                    Logger.debug(TAG, "Broadcasting printer: " + device.deviceName + '@' + device.deviceAddress +
                            " => " + device.primaryDeviceType);
                    final WifiP2pPrinter printer = new WifiP2pPrinter(device);
                    // The printer's own bundle becomes the broadcast extras, under the same
                    // WIFIP2P category as the not-found broadcast.
                    final Bundle extras = printer.getIntentBundle();
                    final Intent intent = new Intent("org.ralvino.intent.action.PRINTER_FOUND");
                    intent.addCategory("com.hpeprint.intent.category.WIFIP2P");
                    intent.putExtras(extras);
                    APP_CONTEXT.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Each message carries the command Intent under EXTRA_DATA, and in arg1 either the start id
     * from onStartCommand or -1 for a retry.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message message) {
            Logger.debug(TAG, "::ServiceHandler:handleMessage");

            // check for command
            final Intent intent = message.getData().getParcelable(EXTRA_DATA);
            if (intent == null) {
                Logger.warning(TAG, "Started with no defined action. Quitting");
                // Stops with this message's start id; a retry message gives -1 here.
                stopSelf(message.arg1);
                return;
            }
            final String action = intent.getAction();
            if (action == null) {
                Logger.warning(TAG, "Started with no defined action. Quitting");
                stopSelf(message.arg1);
                return;
            }
            Logger.debug(TAG, "Started with action " + action);

            // Wi-Fi Direct is not used while connected to Wireless Direct, except to disconnect
            if (WifiUtils.isWirelessDirect(APP_CONTEXT)
                    && !("com.hpeprint.intent.action.DISCONNECT".equals(action))) {
                Logger.debug(TAG, "Wi-Fi Direct not supported when connected to Wireless Direct");
            } else {
                // ignore the bind and unbind commands
                if (!"com.hpeprint.intent.action.BIND_SERVICE".equals(action)
                    && !"com.hpeprint.intent.action.UNBIND_SERVICE".equals(action)) {
                    if ("org.ralvino.intent.action.FIND_PRINTER".equals(action)) {
                        findAllPrinters();
                    } else if ("com.hpeprint.intent.action.FIND_SINGLE_PRINTER".equals(action)) {
                        findSinglePrinter(intent);
                    } else if ("com.hpeprint.intent.action.START_DISCOVERY".equals(action)) {
                        startDiscovery(intent);
                    } else if ("com.hpeprint.intent.action.STOP_DISCOVERY".equals(action)) {
                        stopDiscovery(intent);
                    } else if ("com.hpeprint.intent.action.STOP_FIND_PRINTER".equals(action)) {
                        stopDiscovery(intent);
                    } else if ("com.hpeprint.intent.action.CONNECT".equals(action)) {
                        connectPrinter(intent);
                    } else if ("com.hpeprint.intent.action.DISCONNECT".equals(action)) {
                        disconnectPrinter();
                    } else {
                        Logger.error(TAG, "Invalid command: " + action);
                    }
                }
            }
            // stopSelf(startId) stops the service only if no later start id has arrived, and a
            // bound service stays alive until unbound. Retry messages skip this because their what
            // and arg1 both exclude them.
            if ((message.what != WHAT_RETRY_CONNECT) && (message.arg1 >= 0)) {
                // normal end and not a retry later request
                stopSelf(message.arg1);
            }
        }
    }

    private ServiceHandler serviceHandler = new ServiceHandler(WORKER_LOOPER);
    /**
     * Must be initialized before discoveryManager, because field initializers run in order and the
     * controller receives this callback in its constructor.
     */
    private BroadcastCallback broadcastCallback = new BroadcastCallback();
    private WifiP2pController discoveryManager = new WifiP2pController(broadcastCallback);

    /**
     * dispatchMessage is overridden, so every message, whatever its content, leads to one
     * discoverPeers call after normal dispatch. stopDiscovery cancels messages still pending.
     */
    private final Handler retryHandler = new Handler(WORKER_LOOPER) {
            @Override
            public void dispatchMessage(final Message message) {
                super.dispatchMessage(message);
                Logger.debug(TAG, "::retryFindAllPrintersHandler");
                discoveryManager.discoverPeers(new WifiP2pManager.ActionListener() {
                    @Override
                    public void onFailure(final int reason) {
                        Logger.debug(TAG, "::retryFindAllPrintersHandler:onFailure: " +
                                WifiP2pController.reasonToString(reason));
                    }

                    @Override
                    public void onSuccess() {
                        Logger.debug(TAG, "::retryFindAllPrintersHandler:onSuccess");
                    }
                });
            }
        };

    public WifiP2pService() {
        Logger.debug(TAG, "::Constructor");
    }

    @Override // android.app.Service
    public IBinder onBind(final Intent intent) {
        Logger.debug(TAG, "::onBind");
        discoveryManager.register();
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "::onCreate");
    }

    @Override // android.app.Service
    public void onDestroy() {
        Logger.debug(TAG, "::onDestroy");
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Logger.debug(TAG, "::onStartCommand");
        final Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_DATA, intent);

        final Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.setData(bundle);
        serviceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        Logger.debug(TAG, "::onUnbind");
        discoveryManager.unregister();
        // returning true requests onRebind for later binds
        super.onUnbind(intent);
        // Returning true means Android calls onRebind, not onBind, for later binds, and onRebind
        // registers again.
        return true;
    }

    @Override // android.app.Service
    public void onRebind(final Intent intent) {
        onBind(intent);
    }

    /**
     * Gives the shared receiver base class this service's class.
     */
    public static class Receiver extends ServiceReceiver {

        @Override
        protected Class<? extends Service> getServiceClass() {
            return WifiP2pService.class;
        }
    }

    /**
     * An inner class so it can call broadcastAllPrinters on this instance; only peers-changed
     * events lead to work, the other known actions are only logged.
     */
    public class BroadcastCallback extends WifiP2pBroadcastCallback {

        @Override // com.hp.android.print.wifidirect.WifiP2pBroadcastCallback
        public void onReceive(final Intent intent) {
            Logger.debug(TAG, "::BroadcastCallback:onReceive");
            final String action = intent.getAction();
            Logger.debug(TAG, "Received action: " + action);

            if ("android.net.wifi.p2p.STATE_CHANGED".equals(action)) {
                Logger.debug(TAG, "Received P2P state changed");
            } else if ("android.net.wifi.p2p.PEERS_CHANGED".equals(action)) {
                Logger.debug(TAG, "Received P2P peers changed");
                broadcastAllPrinters();
            } else if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
                Logger.debug(TAG, "Received P2P connection changed");
            } else if ("android.net.wifi.p2p.THIS_DEVICE_CHANGED".equals(action)) {
                Logger.debug(TAG, "Received P2P device changed");
            } else {
                Logger.error(TAG, "Unexpected action");
            }
        }
    }
}
