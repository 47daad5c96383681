/*
 * Polls a printer's status on a background timer and pushes each new non-empty status bundle to
 * the registered clients. The constructor starts polling at once with a task built from the given
 * status source and service. Clients added later get the cached status immediately. Removing the
 * last client stops the timer. A status update that arrives with no clients left removes this
 * monitor from the service's monitor map, keyed by the printer address.
 */
package com.hp.mobileprint.common.statusmonitor;

import android.os.Bundle;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.status.EPrintStatusThread;
import com.hp.mobileprint.cloud.eprint.status.IEPrintStatus;
import com.hp.mobileprint.common.IStatusParams;
import com.hp.mobileprint.common.messaging.IMessenger;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;
import java.util.Timer;

public class EPrintPrinterStatusMonitor extends AbstractPrinterStatusMonitor {
    
    private static final String TAG = EPrintPrinterStatusMonitor.class.getSimpleName();
    /**
     * Polling period in seconds, multiplied by 1000 to give the 4000 ms timer period.
     */
    private static final int SECONDS = 4;
    
    /**
     * Held weakly so the monitor does not keep the service alive, which is why later uses check
     * for a cleared reference.
     */
    private final WeakReference<WPrintService> mContextRef;
    
    private final String mPrinterAddress;
    
    private Timer mPrinterStatusTimer;
    
    private Bundle mCurrentStatus = null;
    
    /**********************************************************************************************
     * Constructor.
     ***********************************************************************************************/
    public EPrintPrinterStatusMonitor(String printerAddress, IEPrintStatus eprintStatus, WPrintService context) throws IllegalArgumentException {
        // Rejected up front because both the polling task and the map cleanup depend on the
        // service.
        if(context == null) {
            throw new IllegalArgumentException("context can't be null");
        }
        mContextRef = new WeakReference<WPrintService>(context);
        mPrinterAddress = printerAddress;
        Log.d(TAG, "starting ePrint printer status monitor for printer: " + printerAddress);
        EPrintStatusThread timerTask = new EPrintStatusThread(mContextRef.get(), null, eprintStatus, printerAddress);
  		mPrinterStatusTimer = new Timer();
        // A delay of 0 runs the first poll immediately, then every 4 * 1000 = 4000 ms until the
        // timer is cancelled.
        mPrinterStatusTimer.schedule(timerTask, 0L, SECONDS * 1000L);
    }
    
    @Override
    public void addClient(IMessenger client) {
        synchronized(mClients) {
            // Null and duplicate clients are ignored; contains relies on equals, which for
            // ServiceMessenger compares the wrapped Messenger.
            if(client != null && !(mClients.contains(client))) {
                // A new client gets the cached status right away instead of waiting for the next
                // change; nothing is sent while no non-empty status has arrived.
                if(mCurrentStatus != null && !mCurrentStatus.isEmpty()) {
                    notifyClient(client);
                }
                mClients.add(client);
            }
        }
    }

    @Override
    public boolean removeClient(IMessenger client) {
        synchronized (mClients) {
            mClients.remove(client);
            // The empty check runs even if the client was not registered, so removing from an
            // already empty list also stops the timer.
            boolean shouldQuit = mClients.isEmpty();
            if (shouldQuit) {
                Log.d(TAG, "stopping ePrint printer status monitor for printer: " + mPrinterAddress);
                // Cancel stops future polls and purge drops cancelled tasks from the timer's
                // queue; a cancelled Timer cannot be scheduled again.
                mPrinterStatusTimer.cancel();
                mPrinterStatusTimer.purge();
            }
            return mClients.isEmpty();
        }
    }
    
    @Override
    public void updateStatus(IStatusParams status) {
        Bundle statusBundle = null;
        
        // A null status leaves the bundle null, so no one is notified, but the cleanup below still
        // runs.
        if(status != null) {
            statusBundle = status.getStatusBundle();
            // The address and request action are added before the comparison below, so they are
            // part of what is compared with the cached bundle.
            statusBundle.putString("printer-address", mPrinterAddress);
            statusBundle.putString(
                    "request-action", "org.ralvino.intent.ACTION_START_MONITORING_PRINTER_STATUS");
        }
        
        // Only a non-empty bundle that is not equal to the cached one is cached, copied into the
        // reply's extras and sent to clients.
        if((statusBundle != null && !statusBundle.isEmpty()) && (mCurrentStatus == null || !(mCurrentStatus.equals(statusBundle)))) {
            mCurrentStatus = statusBundle;
            mStatusReply.replaceExtras(mCurrentStatus);
            notifyClients();
        }
        
        synchronized(mClients) {
            WPrintService service = mContextRef.get();
            // The entry is removed only if the service still exists; otherwise there is no map to
            // clean up.
            if(mClients.isEmpty() && service != null) {
                service.getJobHandler().mPrinterStatusMonitorMap.remove(mPrinterAddress);
            }
        }
    }
}
