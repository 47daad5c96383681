/*
 * Tracks whether the device has a usable Internet connection and tells observers when that answer
 * changes. A lazily created singleton subscribes to ConnectivityMonitor, reads the active network
 * type from ConnectivityManager and starts a MonitorThread that rechecks every ten seconds. On
 * Jelly Bean and later each check runs as an InternetCheckTask on a cached thread pool; older
 * versions call NetworkConnectivity directly on the thread. Every path ends in sendUpdate, which
 * notifies only when the result differs from the last one reported. shutdown stops the thread,
 * unsubscribes, cancels any pending task and clears the singleton, so the next getInstance starts
 * afresh.
 */
package com.hp.eprint.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.WifiUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class primarily for monitoring the Internet connection.
 */
@SuppressLint("CommitPrefEdits")
@SuppressWarnings({
        "OverlyLongMethod", "ClassWithTooManyDependencies", "JavaDoc", "ClassWithJavadoc",
        "CastToConcreteClass" })
public class InternetController extends EprintObservable implements EprintObserver {

    /**
     * Network type. Does not map directly to multiple network objects.
     */
    public enum NetworkType {
        MOBILE,
        WIFI,
        WIRELESSDIRECT,
        ETHERNET
    }

    /**
     * Copy of the single instance.
     */
    private static InternetController instance;

    /**
     * Class tag.
     */
    private static String TAG = InternetController.class.getName();

    /**
     * Current Wifi Direct device reference.
     */
    private WifiP2pDevice wifiP2pDevice;

    /**
     * Keep track of current network type.
     */
    private NetworkType connectionType;

    /**
     * Remember if we thought connected last.
     */
    private boolean connected = false;

    /**
     * Remember if we last checked the Internet and are sure.
     */
    private boolean hasInternet = false;

    /**
     * Remember if we last checked the Internet and last reported
     */
    private boolean lastReportedInternet = false;

    // The application context from getInstance, used for system services and handed to each check
    // task.
    private Context context;

    /**
     * The dedicated thread monitoring for changes.
     */
    private MonitorThread monitorThread;

    /**
     * Executor running the Internet check tasks.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** The current task checking for Internet connectivity */
    private InternetCheckTask checkTask;

    /**
     * Thread used to monitor connectivity.
     */
    private class MonitorThread extends Thread {

        /** flag indicating whether the thread should continue running. */
        private boolean running = true;

        /** Amount of time to sleep between checks. */
        private static final int CHECK_INTERVAL_MS = 10000;

        private void checkConnection() {
            // Jelly Bean and later hand the check to a background task. Older versions block this
            // thread on the check and post the result to the UI thread through the current
            // activity; if there is no activity, nothing is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                updateConnectionInfo();
            } else {
                hasInternet = NetworkConnectivity.hasInternetConnection(
                        EprintApplication.getAppContext()
                );

                Activity activity = ActivityTracker.getCurrentActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // hasInternet is read when the runnable runs, not when it was posted.
                            sendUpdate(hasInternet);
                        }
                    });
                }

            }
        }

        @Override
        public void interrupt() {
            super.interrupt();
            // Either path ends run(): a sleep in progress throws InterruptedException, and
            // otherwise the next loop test sees running false.
            running = false;
        }

        @Override
        public void run() {

            try {
                while (running) {

                    Logger.info(TAG, "::MonitoringInternetThread:preRun:"
                            + " isConnected:" + connected
                            + " hasInternet" + hasInternet
                            + " connectionType" + connectionType);

                    checkConnection();

                    // The first check runs as soon as the thread starts, and each later one about
                    // 10 s after the previous check finishes.
                    sleep(CHECK_INTERVAL_MS);
                }
            } catch (InterruptedException execption) {
                Logger.info(TAG, "Interruption detected");
            }
        }
    }

    /**
     * Notifies the observers of the Internet state if it changed since the last report.
     *
     * @param states The state of the Internet
     */
    private void sendUpdate(Boolean states) {
        Logger.info(TAG, "::sendUpdate:" + states);

        // lastReportedInternet starts false, so an initial false result is never broadcast; only a
        // change from the last reported value notifies.
        if (lastReportedInternet == states) {
            Logger.info(TAG, "Ignoring update due to no change");
        } else {
            lastReportedInternet = states;
            setChanged();
            notifyObservers(states);
        }
    }

    /**
     * Ends the single instance of the Class.
     */
    public static void shutdown() {
        if (instance != null) {
            // The thread ends on its own after the interrupt; a later getInstance creates a new
            // instance with a new thread.
            if (!instance.getMonitorThread().isInterrupted()) {
                instance.getMonitorThread().interrupt();
            }
            ConnectivityMonitor.getInstance().deleteObserver(instance);
            if (instance.checkTask != null) {
                // Cancelled with interruption so the background check can stop early. Clearing the
                // field keeps a late result from being tied to this instance.
                instance.checkTask.cancel(true);
                instance.checkTask = null;
            }
            instance.deleteObservers();
            instance = null;
        }
    }

    /**
     * Private constructor, starts the monitoring.
     *
     * @param context calling context
     */
    private InternetController(Context context) {
        Logger.info(TAG, "::InternetController");

        this.context = context;
        // Construction order: subscribe, read the current network, then start the thread, whose
        // first loop launches the first Internet check.
        ConnectivityMonitor.getInstance().addObserver(this);

        updateConnectivity();

        monitorThread = new MonitorThread();
        monitorThread.start();
    }

    /**
     * Get a pointer to the class, if the class has not been initiated yet, the class will be
     * initiated.
     *
     * @return a pointer to the class
     */
    public static InternetController getInstance() {
        if (instance == null) {
            instance = new InternetController(EprintApplication.getAppContext());
        }
        return instance;
    }

    private void updateConnectivity() {
        Logger.info(TAG, "::updateConnectivity");

        // Get the connectivity settings for the phone
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Retrieve current network information
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing or unconnected network resets all fields, including hasInternet, without
        // notifying. Notification happens only in update and postResult.
        if (networkInfo != null && networkInfo.isConnected()) {
            connected = true;

            // Check for wireless direct first just in case both are available
            if (WifiUtils.isWirelessDirect(context)) {
                connectionType = NetworkType.WIRELESSDIRECT;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionType = NetworkType.WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                connectionType = NetworkType.MOBILE;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                connectionType = NetworkType.ETHERNET;
            }
        } else {
            connected = false;
            hasInternet = false;
            connectionType = null;
        }
    }

    /**
     * Start a check of the Internet connection unless one is already running.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private synchronized void updateConnectionInfo() {
        Logger.info(TAG, "::updateConnectionInfo");

        // At most one check runs at a time. The synchronized null test makes triggers from the
        // monitor thread and from ConnectivityMonitor share one task, and postResult clears the
        // field when the task finishes.
        if (checkTask != null) {
            Logger.info(TAG, "Ignoring duplicate request");
        } else {

            Logger.info(TAG, "Checking Internet web sites");

            checkTask = new InternetCheckTask();
            checkTask.executeOnExecutor(executor, context);
        }
    }

    private MonitorThread getMonitorThread() {
        return monitorThread;
    }

    public void setWifiP2pDevice(WifiP2pDevice wifiP2pDevice) {
        this.wifiP2pDevice = wifiP2pDevice;
    }

    /**
     * Callback method used to handle connection availability updates. This function will update
     * the connectivity and start a new Internet check.
     *
     * @param obj Object associated with the status.
     */
    @Override
    public void update(EprintObservable observable, Object obj) {
        Logger.info(TAG, "::update:" + obj);

        if (observable instanceof ConnectivityMonitor) {
            updateConnectivity();
            updateConnectionInfo();

            // When disconnected or on Wireless Direct, false is reported at once. The task started
            // just above may later report true if its check succeeds.
            if (!connected || (connectionType == NetworkType.WIRELESSDIRECT)) {
                Logger.info(TAG, "Internet connectivity is false due to Wireless Direct");
                sendUpdate(false);
            }
        }
    }

    public boolean isWifiDirectConnected() {
        // Reflects only the device last given to setWifiP2pDevice; nothing in this class refreshes
        // it.
        return (wifiP2pDevice != null)
                && (wifiP2pDevice.status == WifiP2pDevice.CONNECTED);
    }

    public boolean hasInternet() {
        return this.hasInternet;
    }

    private class InternetCheckTask extends ConnectionCheckTask {

        /**
         * Task successfully finished, notify interested parties.
         *
         * @param result The result of the task
         */
        @Override
        protected void postResult(Boolean result) {
            Logger.info(TAG, "::InternetAvailable:onPostExecute:" + result);

            // The network type is refreshed and hasInternet stored before sendUpdate, so an
            // observer calling hasInternet() during notification sees the new value. checkTask is
            // cleared last so the next check can start.
            updateConnectivity();
            hasInternet = result;
            sendUpdate(hasInternet);
            super.postResult(hasInternet);
            checkTask = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Routes the finished result through postResult, which does all the bookkeeping.
            postResult(result);
        }

        @Override
        protected void onPreExecute() {
            Logger.info(TAG, "::InternetAvailable:onPreExecute:" + hasInternet);
            super.onPreExecute();
        }
    }

}
