/*
 * Registers a client for printer status updates in the background, or builds an error Intent when
 * that fails. The client is the request's replyTo, and the printer address and print-to-file flag
 * come from the bundle data. While holding the job handler's monitor lock, the code checks the
 * handler's shared map, keyed by address. If a monitor exists, the client is added to it.
 * Otherwise printer info is fetched and a new ePrint or native monitor is built, and it is stored
 * in the map only when monitoring can go on. A null result means no error reply is sent.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.cloud.eprint.status.EPrintStatus;
import com.hp.mobileprint.cloud.eprint.status.IEPrintStatus;
import com.hp.mobileprint.common.messaging.AbstractMessage;
import com.hp.mobileprint.common.printerinfo.IPrinterInfo;
import com.hp.mobileprint.common.statusmonitor.AbstractPrinterStatusMonitor;
import com.hp.mobileprint.common.statusmonitor.EPrintPrinterStatusMonitor;
import com.hp.mobileprint.common.statusmonitor.WPrintPrinterStatusMonitor;
import com.hp.mobileprint.jni.IwprintJNI;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;

public class StartMonitoringPrinterStatusTask extends AbstractPrinterInfoTask {

    private static final String TAG = StartMonitoringPrinterStatusTask.class.getSimpleName();
    /**
     * The service is held weakly, so it can be collected while the task waits to run; the
     * background step reads it once and stops with a log if it is gone.
     */
    private WeakReference<WPrintService> mServiceRef;
    private IEPrintAccount mEprintAccount;
    private IConnector mCloudConnector;
    private IwprintJNI mJNI;

    public StartMonitoringPrinterStatusTask(AbstractMessage request, WPrintService service, IwprintJNI iwprintJNI,
                                            IEPrintAccount account,
                                            IConnector connector) {

        super(request, service.getJobHandler(), iwprintJNI, account, connector);
        mServiceRef = new WeakReference<WPrintService>(service);
        mEprintAccount = account;
        mCloudConnector = connector;
        mJNI = iwprintJNI;
    }

    @Override
    protected Intent doInBackground(Void... params) {

        Intent resultIntent = null;
        // With no reply target nothing is done and null is returned, so no error is reported
        // either.
        if (mRequest.replyTo != null) {
            String printerAddress = null;
            String errorCode = null;
            boolean sendError = false;
            boolean printToPDF = false;
            if (mBundleData != null) {
                printerAddress = mBundleData.getString("printer-address");
                printToPDF = mBundleData.getBoolean("print-to-file", false);
            }

            // A missing bundle or an empty address ends in the final else branch, which sets
            // sendError with no code, so the reply says "communication-error".
            if (!TextUtils.isEmpty(printerAddress)) {
                WPrintService service;
                synchronized (this) {
                    service = mServiceRef.get();
                }
                // If the service is gone, only a log is written; sendError stays false and null is
                // returned.
                if (service != null) {
                    // Lookup and insertion both happen while this lock is held, so two tasks of
                    // this kind for one address cannot both find no monitor and each register one.
                    synchronized (service.getJobHandler().mPrinterStatusMonitorSyncObject) {
                        AbstractPrinterStatusMonitor monitor = service.getJobHandler().mPrinterStatusMonitorMap.get(printerAddress);
                        if (monitor != null) {
                            Log.d(TAG, "Monitor already exists for printer, " + printerAddress + ", adding new client if they don't already exist: " + mRequest.replyTo.getMessenger().hashCode());
                            monitor.addClient(mRequest.replyTo);
                        } else {
                            IPrinterInfo printer = getPrinterInfo(printerAddress, printToPDF, mBundleData, false);
                            // addresses containing '@' are ePrint (cloud) printers
                            if (printerAddress != null && printerAddress.contains("@")) {
                                if (printer != null) {
                                    // A non-null error result from the printer info becomes the
                                    // error code sent back to the client.
                                    if (printer.getErrorResult() == null) {
                                        IEPrintStatus status = new EPrintStatus(mCloudConnector, mEprintAccount);
                                        status.setPrinterAddress(printerAddress);
                                        monitor = new EPrintPrinterStatusMonitor(printerAddress, status, mServiceRef.get());
                                        monitor.addClient(mRequest.replyTo);
                                        service.getJobHandler().mPrinterStatusMonitorMap.put(printerAddress, monitor);
                                    } else {
                                        sendError = true;
                                        errorCode = printer.getErrorResult();
                                    }
                                } else {
                                    // Null printer info sets sendError with no code, so the reply
                                    // says "communication-error".
                                    sendError = true;
                                }
                            } else if (printer != null) {
                                // A statusID of 0 takes a one-shot path: the current status is
                                // fetched once and given to the monitor, and the client is added
                                // and then removed. The monitor is never stored, so the next
                                // request for this address builds a new one.
                                int statusID = mJNI.callNativeMonitorStatusSetup(printerAddress, printer.getPortNum());
                                monitor = new WPrintPrinterStatusMonitor(service, mJNI, printerAddress, statusID);
                                Log.d(TAG, "Creating new monitor for printer, " + printerAddress + ", using client: " + mRequest.replyTo.getMessenger().hashCode() + ", statusID: " + statusID);
                                if (statusID == 0) {
                                    monitor.updateStatus(mJNI.callNativeGetPrinterStatus(printerAddress, printer.getPortNum()));
                                }
                                monitor.addClient(mRequest.replyTo);
                                // A monitor is registered only with a nonzero ID and only if
                                // addClient actually kept this client.
                                if (statusID != 0 && monitor.hasClient(mRequest.replyTo)) {
                                    service.getJobHandler().mPrinterStatusMonitorMap.put(printerAddress, monitor);
                                } else {
                                    monitor.removeClient(mRequest.replyTo);
                                    Log.d(TAG, "Removing client for printer, " + printerAddress + ", since statusID is 0, client: " + mRequest.replyTo.getMessenger().hashCode());
                                }
                            } else {
                                sendError = true;
                            }
                        }
                        // The pause runs while the monitor lock is still held, so other tasks
                        // waiting on that lock wait at least this long.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e(TAG, "service is null, could not start task!");
                }
            } else {
                sendError = true;
            }
            if (sendError == true) {
                // The error Intent carries the code, or "communication-error" when there is none.
                // When an Intent is present, it also carries the original request action so the
                // client can match the error to its request.
                resultIntent = new Intent();
                resultIntent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
                resultIntent.putExtra("print-error", errorCode == null ? "communication-error" : errorCode);
                if (mIntent != null) {
                    resultIntent.putExtra("request-action", mIntent.getAction());
                }
            }
        }
        return resultIntent;
    }
}
