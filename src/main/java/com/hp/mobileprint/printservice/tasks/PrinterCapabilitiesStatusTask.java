/*
 * Answers a request for printer capabilities together with current status. buildIntent reads the
 * address, device identifier and print-to-file flag from the request extras and looks up the
 * printer info through the inherited getPrinterInfo, passing true as its third argument where the
 * other tasks here pass false. It then replies either with an error intent or with a capabilities
 * bundle that also carries the printer's status. The device identifier, address and originating
 * action are echoed on both paths. A private helper, resolvePrinter, fetches a status report
 * either by cloud polling or from the native library.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.eprint.status.JobStatusPoller;
import com.hp.mobileprint.cloud.eprint.status.PrinterStatusFetcher;
import com.hp.mobileprint.cloud.eprint.status.PrinterStatusSource;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.common.jobinfo.PrintJobInfo;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.jni.ConnectionException;
import com.hp.mobileprint.jni.ConnectionParams;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.printservice.WPrintService;

public class PrinterCapabilitiesStatusTask extends PrinterInfoTask {

    private final static String TAG =
            PrinterCapabilitiesStatusTask.class.getSimpleName();
    /**
     * Kept here as well as in the superclass so resolvePrinter can build cloud status fetchers and
     * query the native library.
     */
    private AuthSession eprintClient;
    private CloudRequester cloudClient;
    private PrinterLib printerJni;

    public PrinterCapabilitiesStatusTask(ClientRequest request, WPrintService serviceRef, PrinterLib printerJni, AuthSession eprintClient, CloudRequester cloudClient) {
        super(request, serviceRef, printerJni, eprintClient, cloudClient);
        this.eprintClient = eprintClient;
        this.cloudClient = cloudClient;
        this.printerJni = printerJni;
    }

    /**
     * Pairs a status report with an error code; resolvePrinter sets at most one of them, and both
     * stay null when there was nothing to query.
     */
    static class PrinterResult {
        private PrintJobStatus status = null;
        private String error = null;            
        public PrinterResult(PrintJobStatus status, String error) {
            this.status = status;
            this.error = error;
        }

        public PrintJobStatus getStatus() {
            return status;
        }

        public String getError() {
            return error;
        }

    }

    /**
     * Addresses with "@" are looked up through the cloud poller; others query the native library.
     */
    private PrinterResult resolvePrinter(String address, String hostname, String bname, PrintJobInfo printerInfo) {
        PrintJobStatus statusReport = null;
        String printError = null;

        // An empty address or missing printer info gives a result with both fields null.
        if ((!TextUtils.isEmpty(address)) && (printerInfo != null)) {
            if (address.contains("@")) {
                String errorCode = printerInfo.getErrorCode();
                // A non-null error code from the info lookup skips polling and is returned as the
                // error.
                if (errorCode == null) {
                    PrinterStatusSource fetcher = new PrinterStatusFetcher(cloudClient, eprintClient);
                    fetcher.setEmail(address);
                    // The poller gets the service from serviceRef and the address as its target.
                    JobStatusPoller poller = new JobStatusPoller(serviceRef.get(), null, fetcher, address);
                    statusReport = poller.getStatusReport();
                } else {
                    printError = errorCode;
                }
            } else {    
                ConnectionParams params = null;
                try {
                    params = buildConnectionParams(false, address, hostname, bname);
                } catch (ConnectionException e) {
                    // When connection parameters cannot be built, fall back to the address and the
                    // port from the info lookup.
                    params = new ConnectionParams(address, printerInfo.getPort());
                }
                // Both the built and the fallback parameters are queried the same way; a null
                // report leaves the status unset.
                statusReport = printerJni.getCallbackParams(params);
            }
        }
        return new PrinterResult(statusReport, printError);
    }

    protected Intent buildIntent(Void... params) {
        PrintJobInfo printerInfo = null;
        String deviceIdentifier = null;
        String printerAddress = null;
        boolean fileMode = false;

        if (requestExtras != null) {
            deviceIdentifier = requestExtras.getString("device-identifier");
            printerAddress = requestExtras.getString("printer-address");
            fileMode = requestExtras.getBoolean("print-to-file", false);
        }

        printerInfo = getPrinterInfo(printerAddress,fileMode,true);

        Intent intent = new Intent();
        Bundle extras = new Bundle();

        // An error code makes this an error reply even when capabilities are present.
        if ((printerInfo == null) || (printerInfo.getCapabilities() == null) || (printerInfo.getErrorCode() != null)) {
            String error = null;
            if (printerInfo != null) {
                error = printerInfo.getErrorCode();
            }

            intent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
            // A null or empty code is reported as "ipp-error". For example, if the lookup returns
            // no info, error stays null and the reply carries "ipp-error".
            extras.putString("print-error", TextUtils.isEmpty(error) ? "ipp-error" : error);
            Log.e(TAG, "error: " + error);
        } else {
            intent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES_STATUS");
            // This replaces the empty bundle with the one the capabilities build from the address
            // and the settings read from the request extras, so every later put goes into that
            // bundle.
            extras = printerInfo.getCapabilities().getPrinterCapabilities(printerAddress, settingsReader.readSettings(requestExtras));
            extras.putInt("communication-port", printerInfo.getPort());

            PrintJobStatus printJobStatus = printerInfo.getStatus();

            // Status is optional; without it the reply carries the capabilities only.
            if ( printJobStatus != null ) {
                printJobStatus.fillInStatusBundle( extras );
            }                
        }

        // The identifier is echoed on both the error and the success path so the client can match
        // the reply.
        if (!TextUtils.isEmpty(deviceIdentifier)) {
            extras.putString("device-identifier", deviceIdentifier);
        }     

        if (!TextUtils.isEmpty(printerAddress)) {
            extras.putString("printer-address", printerAddress);
        }

        intent.putExtras(extras);

        // The original action lets the receiver tell which request this reply answers.
        if (requestIntent != null) {
            intent.putExtra("request-action", requestIntent.getAction());
        }

        return intent;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return buildIntent((Void[]) params);
    }
}
