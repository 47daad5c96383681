/*
 * Keeps one process-wide binding to the wPrint service and forwards request intents to it as
 * Messages. getConnection creates the instance and starts the bind. Requests passed to send go
 * into a bounded queue, which is drained at once if the service messenger exists, or later when
 * onServiceConnected flushes it. releaseConnection unbinds and drops the instance, so the next
 * getConnection binds afresh. Loading the class also loads the native libraries, and each instance
 * owns a PDFPreviewJNI that cleanup closes.
 */
package com.hp.eprint.local.operation.wprint;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;
import com.hp.mobileprint.jni.PDFPreviewJNI;
import com.hp.mobileprint.printservice.WPrintService;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * This class maintains connection via Messenger to wPrint service and will send wPrint intent messages
 */
public class WPrintConnection {
    private static final String TAG = WPrintConnection.class.getName();
    private static WPrintConnection mInstance = null;
    private static boolean sLoadedDLL = false;
    /**
     * Holds at most 10 messages; add throws IllegalStateException when the queue is full, and that
     * exception reaches the caller of send.
     */
    private Queue<Message> mPendingMessages = new ArrayBlockingQueue<Message>(10);
    /**
     * Non-null only between onServiceConnected and a disconnect or cleanup; while it is null, sent
     * messages stay queued.
     */
    private Messenger mServiceMessenger = null;
    private PDFPreviewJNI mPDFPreviewJNI = null;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Passing null to sendMessages queues nothing and only drains what was queued before
            // the bind completed.
            mServiceMessenger = new Messenger(service);
            // Now flush any messages that where attempted to be sent
            sendMessages(null);
        }

        public void onServiceDisconnected(final ComponentName name) {
            // Unexpectedly disconnected; further messages stay queued
            mServiceMessenger = null;
        }
    };

    static {
        // Runs once when the class is initialised, so the native libraries are loaded before any
        // instance exists; a library that loads by neither path fails the class initialisation.
        if (!sLoadedDLL) {
            sLoadedDLL = true;
            loadLibrary("hpmpbsnmp");
            loadLibrary("hpmpcrypto");
            loadLibrary("hpmpssl");
            loadLibrary("hpmpexpat");
            loadLibrary("hpmpcurl");
            loadLibrary("hpmpcups");

            loadLibrary("hpmpjpeg");

            loadLibrary("hpmpmupdf");
            loadLibrary("hpmp");

            loadLibrary("hpmpwprintplugin_jpeg");
            loadLibrary("hpmpwprintplugin_pcl");
        }
    }

    /**
     * Retrieve the single instance of this class
     * <p/>
     * NOTE - This method will create the instance
     *
     * @return class instance
     */
    public static synchronized WPrintConnection getConnection() {
        Log.d(TAG, "Getting WPrintConnection");
        // Creation and setup run under the class lock, so concurrent first callers share one
        // instance and one bind.
        if (mInstance == null) {
            Log.d(TAG, "Creating WPrintConnection");
            mInstance = new WPrintConnection();
            mInstance.setup();
        }

        return mInstance;
    }

    /**
     * Shutdown this connection and release all resources
     * <p/>
     * NOTE - The class instance is a single static reference so once a caller invokes this method any other callers will
     * need to re-open connection again.
     */
    public static synchronized void releaseConnection() {
        Log.d(TAG, "Releasing WPrintConnection");

        // Messages still queued in the released instance are dropped along with it.
        if (mInstance != null) {
            mInstance.cleanup();
            mInstance = null;
        }
    }

    private void setup() {
        Log.d(TAG, "WPrintConnection being created");

        final Context context = EprintApplication.getAppContext();

        final Intent wprintService = new Intent("org.ralvino.intent.ACTION_GET_PRINT_SERVICE",
                null,
                context,
                WPrintService.class);
        // bindService returns false when the bind cannot start; the messenger then stays null and
        // every sent message waits in the queue.
        if (!context.bindService(wprintService, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Failed binding wPrint");
            mServiceMessenger = null;
        }

        // Created whether or not the bind succeeded.
        mPDFPreviewJNI = new PDFPreviewJNI();
    }

    /**
     * Queues the intent for wPrint and sends it once the service is connected
     *
     * @param intent            the wPrint request
     * @param responseMessenger messenger that receives the reply
     * @throws android.os.RemoteException
     */
    public void send(final Intent intent, final Messenger responseMessenger) throws RemoteException {
        Log.d(TAG, "Sending intent to wprint: " + intent + " " + UiUtils.bundleToString(intent.getExtras()));

        // Every request gets this flag, and the caller's own intent object is changed.
        intent.putExtra("use-ipp-over-legacy", true);

        // what is 0 and the intent travels as obj; replyTo tells the service where to answer.
        final Message msg = Message.obtain(null, 0, intent);

        msg.replyTo = responseMessenger;

        sendMessages(msg);
    }

    /**
     * Synchronized so that queueing from send and draining from the connect callback do not
     * interleave; a null argument means drain only.
     */
    private synchronized void sendMessages(final Message message) {
        if (message != null) {
            mPendingMessages.add(message);
        } else {
            Log.d(TAG, "Flushing enqueued messages: " + String.valueOf(mPendingMessages.size()));
        }

        while (!mPendingMessages.isEmpty() && mServiceMessenger != null) {
            try {
                Log.d(TAG, "Sending enqueued message: " + String.valueOf(mPendingMessages.size()));
                // poll removes the message before it is sent, so a message that throws
                // RemoteException is lost and the loop moves on to the next.
                mServiceMessenger.send(mPendingMessages.poll());
            } catch (final RemoteException e) {
                Log.e(TAG, "Problems sending enqueued message to wPrint", e);
            }
        }

        if (mPendingMessages.size() > 0) {
            Log.d(TAG, "Pending enqueued messages to send: " + String.valueOf(mPendingMessages.size()));
        } else {
            Log.d(TAG, "All enqueued messages sent");
        }
    }

    private void cleanup() {
        Log.d(TAG, "Cleaning up WPrintConnection");

        // Closes the open preview file before dropping the reference.
        if (mPDFPreviewJNI != null) {
            mPDFPreviewJNI.closeFile();
            mPDFPreviewJNI = null;
        }

        // The connection field is null only after an earlier cleanup, which keeps unbindService
        // from being called twice with it.
        if (mServiceConnection != null) {
            final Context context = EprintApplication.getAppContext();
            context.unbindService(mServiceConnection);
        }

        mServiceConnection = null;
        mServiceMessenger = null;
    }

    /**
     * Recreates the preview object if it has been released; synchronized so that two callers get
     * the same object.
     */
    public synchronized PDFPreviewJNI getPDFPreviewJNI() {
        Log.d(TAG, "Getting PDFPreviewJNI");
        if (mPDFPreviewJNI == null) {
            Log.d(TAG, "Creating PDFPreviewJNI");
            mPDFPreviewJNI = new PDFPreviewJNI();
        }

        return mPDFPreviewJNI;
    }

    /**
     * Returns whether wPrint connection is closed or not
     *
     * @return true whether connection is closed false otherwise
     */
    public static boolean isClosed() {
        // True unless an instance exists with both a live messenger and a service connection, so
        // an instance that is bound but not yet connected counts as closed.
        boolean result = true;

        if (mInstance == null) {
            Log.d(TAG, "isClosed with no instance");
        } else if (mInstance.mServiceMessenger == null) {
            Log.d(TAG, "isClosed with no messenger");
        } else if (mInstance.mServiceConnection == null) {
            Log.d(TAG, "isClosed with no service");
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Tries the full path in the app's native directory first, so "hpmp" becomes
     * "<dir>/libhpmp.so"; on UnsatisfiedLinkError it falls back to the system search by short
     * name, and a failure there propagates.
     */
    private static void loadLibrary(final String nombre) {
        final String libqMPPath = EprintApplication.getAppNativeLibPath();

        final String pathmMPLib = libqMPPath + "/" + "lib" + nombre + ".so";

        try {
            Log.d(TAG, "Loading library: " + pathmMPLib);
            System.load(pathmMPLib);
        } catch (final UnsatisfiedLinkError err) {
            Log.i(TAG, "Failover loading library: " + nombre);
            System.loadLibrary(nombre);
        }
    }
}
