/*
 * Attaches the requesting client to a printer status monitor, reusing the one stored in the job
 * handler's monitors map under the printer's qualified handle or creating one. A cloud address
 * containing "@" gets an EprintStatusMonitor fed by a PrinterStatusFetcher; any other address gets
 * a WPrintPrinterStatusMonitor backed by a native status monitor. Map access happens while holding
 * the job handler's monitorLock, and this class's static monitorLock is notified on each call that
 * has a reply channel. An error intent comes back when the address is missing or the printer
 * lookup fails; otherwise null is returned after a 500 ms pause.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.eprint.status.PrinterStatusFetcher;
import com.hp.mobileprint.cloud.eprint.status.PrinterStatusSource;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.common.jobinfo.PrintJobInfo;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.common.statusmonitor.EprintStatusMonitor;
import com.hp.mobileprint.common.statusmonitor.StatusMonitor;
import com.hp.mobileprint.common.statusmonitor.WPrintPrinterStatusMonitor;
import com.hp.mobileprint.jni.ConnectionParams;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.printservice.WPrintService;

public class StartStatusMonitorTask extends PrinterInfoTask {

    private static final String TAG = StartStatusMonitorTask.class.getSimpleName();
    /**
     * Static lock shared by all instances; notifyAll wakes any thread waiting on it once this task
     * starts on the monitors map or finds it has nothing to do there.
     */
    public static final Object monitorLock =new Object();
    /**
     * Native library and cloud clients kept for the printer lookup and for building new monitors.
     */
    private PrinterLib printer;
    private AuthSession eprintClient;
    private CloudRequester cloudService;

    public StartStatusMonitorTask(ClientRequest request, WPrintService service, PrinterLib printer, AuthSession eprintClient, CloudRequester cloudService) {
        super(request, service, printer, eprintClient, cloudService);
        this.eprintClient = eprintClient;
        this.cloudService = cloudService;
        this.printer = printer;
    }

    protected Intent startStatusMonitor(Void... args) {
        Intent intent = null;
        boolean isPrintToFile = false;
        // Starts true so a request without a printer address gets an error reply; it turns false
        // only when the service is gone or monitor setup succeeded.
        final boolean[] showMonitorError = {true};
        boolean handled = false;

        if (request.replyChannel != null) {
            String address = null;
            String handle = null;
            String errorCode = null;
            String bonjourName = null;

            if (requestExtras != null) {
                address = requestExtras.getString("printer-address");
                bonjourName = requestExtras.getString("printer-bonjour-name");

                // qualifyHandle builds the key for the monitors map from address and Bonjour name;
                // StopStatusMonitorTask derives its key from the same extras the same way.
                handle = qualifyHandle(address, bonjourName);
                isPrintToFile = requestExtras.getBoolean("print-to-file", false);
            }

            WPrintService service = serviceRef.get();
            if (TextUtils.isEmpty(address)) {
                // no printer address: an error is returned
            } else if (service == null) {
                Log.e(TAG, "service is null, could not start task!");
                showMonitorError[0] = false;
            } else {
                // The job handler's lock is taken first and this class's lock inside it, so the
                // look-up and insertion in monitors happen as one step when requests overlap.
                synchronized (service.getJobHandler().monitorLock) {
                    boolean monitorError = false;
                    synchronized (monitorLock) {
                        monitorLock.notifyAll();
                    }
                    StatusMonitor statusMonitor = service.getJobHandler().monitors.get(handle);

                    //already exists for this printer!
                    if(statusMonitor != null) {
                        Log.d(TAG, "Monitor already exists for printer, " + address + ", adding new client if they don't already exist: " + request.replyChannel.getMessenger().hashCode());

                        statusMonitor.addClient(request.replyChannel);

                        if(statusMonitor instanceof WPrintPrinterStatusMonitor) {
                            // requestExtras is non-null here because the non-empty address was
                            // read from it.
                            if (requestExtras.getBoolean("look-for-changes_in-capabilities")) {
                                ((WPrintPrinterStatusMonitor) statusMonitor).addCapabilityClient(request.replyChannel);
                            }
                        }
                    } else {
                        // The printer is looked up only when no monitor exists yet; a cloud
                        // printer found with an error code returns that code as print-error.
                        PrintJobInfo printJobInfo = this.getPrinterInfo(address, isPrintToFile, false);

                        // A cloud printer is recognised by "@".
                        if (address.contains("@")) {
                            if(printJobInfo == null) {
                                monitorError = true;
                            } else if (printJobInfo.getErrorCode() == null) {
                                PrinterStatusSource statusSource = new PrinterStatusFetcher(cloudService, eprintClient);
                                statusSource.setEmail(address);

                                EprintStatusMonitor eprintStatusMonitor = new EprintStatusMonitor(address, statusSource, serviceRef.get());
                                eprintStatusMonitor.addClient(request.replyChannel);
                                service.getJobHandler().monitors.put(handle, eprintStatusMonitor);
                            } else {
                                errorCode = printJobInfo.getErrorCode();
                                monitorError = true;
                            }
                        } else {
                            if (printJobInfo == null) {
                                monitorError = true;
                            } else {
                                ConnectionParams controller = printJobInfo.getConnectionParams();

                                // When openStatusMonitor returns 0, the current status is instead
                                // read once through getCallbackParams, and the check further down
                                // neither stores the monitor nor keeps the client.
                                int statusID = printer.openStatusMonitor(controller);

                                WPrintPrinterStatusMonitor monitor = new WPrintPrinterStatusMonitor(service, printer, address, bonjourName, handle, statusID);

                                Log.d(TAG, "Creating new monitor for printer, " + address + ", using client: " + request.replyChannel.getMessenger().hashCode() + ", statusID: " + statusID);

                                if (statusID == 0) {
                                    monitor.setStatus(printer.getCallbackParams(controller));
                                }

                                monitor.addClient(request.replyChannel);
                                if (requestExtras.getBoolean("look-for-changes_in-capabilities")) {
                                    monitor.addCapabilityClient(request.replyChannel);
                                }

                                // Only monitors with a non-zero statusID that accepted the client
                                // are stored, where later start requests and StopStatusMonitorTask
                                // find them.
                                if (statusID != 0 && monitor.hasClient(request.replyChannel)) {
                                    service.getJobHandler().monitors.put(handle, monitor);
                                } else {
                                    monitor.removeClient(request.replyChannel);
                                    Log.d(TAG, "Removing client for printer, " + address + ", since statusID is 0, client: " + request.replyChannel.getMessenger().hashCode());
                                }
                            }
                        }
                    }
                    showMonitorError[0] = monitorError;
                    handled = true;
                }
            }

            if (!handled) {
                synchronized (monitorLock) {
                    monitorLock.notifyAll();
                }
            }
            // No reply is built on success or when the service is missing; in both cases the task
            // sleeps 500 ms before returning null.
            if(showMonitorError[0]) {
                intent = new Intent();
                intent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
                intent.putExtra("print-error", errorCode == null ? "communication-error" : errorCode);
                if(requestIntent != null) {
                    intent.putExtra("request-action", requestIntent.getAction());
                }
            }
            else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return intent;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return startStatusMonitor((Void[])params);
    }
}
