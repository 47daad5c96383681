/*
 * Keeps one process-wide binding to WPrintService and forwards Intents to it as Messenger
 * messages. getInstance creates the single instance and starts binding. Messages sent before the
 * binding completes wait in a queue, which enqueueOrSend drains once onServiceConnected supplies
 * the Messenger. The native libraries are loaded once, when the class is first initialized, and a
 * PDFPreviewJNI object is created together with the connection.
 */
package com.hp.eprint.local.wprint;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.BundleUtils;
import com.hp.android.print.utils.Logger;
import com.hp.mobileprint.jni.PDFPreviewJNI;
import com.hp.mobileprint.printservice.WPrintService;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class WPrintConnection {
    private static final String TAG = WPrintConnection.class.getName();

    private static WPrintConnection instance = null;

    private ServiceConnection serviceConnection = null;

    /**
     * Declared before the static block, so it is already false when initLibrary runs. If moved
     * below the block, its initializer would reset it to false after loading.
     */
    private static boolean libraryInitialized = false;
    /**
     * Holds messages until the service Messenger is available; it is accessed through the
     * synchronized enqueueOrSend.
     */
    private Queue<Message> pendingMessages = new LinkedBlockingQueue<Message>();
    private Messenger service = null;
    private PDFPreviewJNI previewJnI = null;

    public static void initLibrary() {
        if (!libraryInitialized) {
            libraryInitialized = true;
            WPrintService.loadWprintLibraries(EprintApplication.getAppContext().getString(R.string.wprint_library_prefix), EprintApplication
                    .getAppContext());
        }
    }

    static {
        initLibrary();
    }

    public WPrintConnection() {
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                service = new Messenger(binder);
                // Flush anything queued while the service was not bound yet
                enqueueOrSend(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Later sends are queued again until a new connection delivers a Messenger.
                service = null;
            }
        };
    }

    /**
     * Adds a non-null message to the queue, then sends queued messages in arrival order while a
     * Messenger is bound; a null argument only flushes. Each message is removed from the queue
     * before send, so one that throws RemoteException is logged and dropped, and the loop moves
     * on.
     */
    private synchronized void enqueueOrSend(Message message) {
        if (message != null) {
            pendingMessages.add(message);
        } else {
            Logger.info(TAG, "Flushing enqueued messages: " + String.valueOf(pendingMessages.size()));
        }
        while (!pendingMessages.isEmpty() && service != null) {
            try {
                Logger.info(TAG, "Sending enqueued message: " + String.valueOf(pendingMessages.size()));
                service.send(pendingMessages.poll());
            } catch (RemoteException e) {
                Logger.warning(TAG, "Problems sending enqueued message to wPrint", e);
            }
        }
        if (pendingMessages.size() > 0) {
            Logger.info(TAG, "Pending enqueued messages to send: " + String.valueOf(pendingMessages.size()));
        } else {
            Logger.info(TAG, "All enqueued messages sent");
        }
    }

    /**
     * Synchronized so that only one instance is created and bound, even when two threads call at
     * once.
     */
    public static synchronized WPrintConnection getInstance() {
        Logger.info(TAG, "Getting WPrintConnection");
        if (instance == null) {
            Logger.info(TAG, "Creating WPrintConnection");
            instance = new WPrintConnection();
            instance.connect();
        }
        return instance;
    }

    private void connect() {
        Logger.info(TAG, "WPrintConnection being created");
        Context context = EprintApplication.getAppContext();

        Intent intent = new Intent("org.ralvino.intent.ACTION_GET_PRINT_SERVICE", null, context, WPrintService.class);
        // BIND_AUTO_CREATE starts the service if needed. A false return means there is no binding,
        // so queued messages stay unsent.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Logger.warning(TAG, "Failed binding wPrint");
            service = null;
        }

        previewJnI = new PDFPreviewJNI();
    }

    public void sendIntent(Intent intent, Messenger messenger) throws RemoteException {
        Logger.info(TAG, "Sending intent to wprint: " + intent + " " + BundleUtils.formatBundle(intent.getExtras()));
        // The Intent travels as Message.obj with what set to 0, and replyTo lets the service
        // answer on the caller's Messenger.
        Message msg = Message.obtain(null, 0, intent);
        msg.replyTo = messenger;
        enqueueOrSend(msg);
    }

    /**
     * Returns the preview object created in connect, or creates one if none exists yet.
     */
    public synchronized PDFPreviewJNI getPreviewJni() {
        Logger.info(TAG, "Getting PDFPreviewJNI");
        if (previewJnI == null) {
            Logger.info(TAG, "Creating PDFPreviewJNI");
            previewJnI = new PDFPreviewJNI();
        }
        return previewJnI;
    }
}
