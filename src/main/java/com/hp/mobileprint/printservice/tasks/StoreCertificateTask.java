/*
 * Fetches and stores, or removes, the certificates kept for a printer and reports the outcome in
 * an ACTION_RETURN_STORE_CERTIFICATE intent. The address, host name and Bonjour name from the
 * extras go through the inherited buildConnectionParams, whose host address and port configure a
 * TrustChecker. The reply carries either the count of removed certificates or at most one
 * "certificate-handling" string, plus the printer address and the request's action.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import security.certificates.trust.TrustChecker;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.jni.ConnectionException;
import com.hp.mobileprint.jni.ConnectionParams;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.printservice.WPrintService;

public class StoreCertificateTask extends PrinterInfoTask {

    private static final String TAG = StoreCertificateTask.class.getSimpleName();

    public StoreCertificateTask(ClientRequest request, WPrintService service, PrinterLib printerLib) {
        super(request, service, printerLib, null, null);
    }

    protected Intent storeCertificate(Void... args) {
        TrustChecker.Result certificateStorageResult = null;
        boolean certificateSuccess = false;
        int removedCertificates = 0;
        boolean networkDeviceNotFound = false;
        String printerAddress = null;
        boolean printToFile = false;
        String printerHostName = null;
        String printerBonjourName = null;
        boolean removeCertificates = false;

        if(requestExtras != null) {
            printerAddress = requestExtras.getString("printer-address");
            printToFile = requestExtras.getBoolean("print-to-file", false);
            printerHostName = requestExtras.getString("printer-hostname");
            printerBonjourName = requestExtras.containsKey("printer-bonjour-name") ? requestExtras.getString("printer-bonjour-name") : null;
            removeCertificates = requestExtras.getBoolean("remove-certificates", false);
        }

        ConnectionParams connectionParams = null;
        try {
            // A ConnectionException here is reported as a network device not found; a null result
            // skips the certificate work and sends no certificate-handling value.
            connectionParams = this.buildConnectionParams(printToFile, printerAddress, printerHostName, printerBonjourName);


            if(connectionParams != null) {
                TrustChecker trustChecker = new TrustChecker(connectionParams.hostAddress, connectionParams.port);

                if(removeCertificates) {
                    // The argument is true when the request has no printer address; the returned
                    // count is sent back as "certificate-removed".
                    removedCertificates = trustChecker.removeCertificates(printerAddress == null);
                    trustChecker.close();
                } else {
                    // Storing is attempted only after a successful fetch, and a failed store is
                    // reported as STORAGE_FAILED.
                    certificateStorageResult = trustChecker.fetchCertificate();
                    if(certificateStorageResult == TrustChecker.Result.SUCCESS) {
                        certificateSuccess = trustChecker.storeCertificate();

                        if(!certificateSuccess) {
                            certificateStorageResult = TrustChecker.Result.STORAGE_FAILED;
                        }
                    }
                }
            }
        } catch (ConnectionException e) {
            Log.e(TAG, "Could not find network device: " + e.getMessage());
            networkDeviceNotFound = true;
        }

        Intent intent = new Intent("org.ralvino.intent.ACTION_RETURN_STORE_CERTIFICATE");

        // Removal requests always report a count, which is 0 if connection setup threw, so the
        // not-found string only appears for fetch requests. Fetch results other than storage or
        // connection failure add no certificate-handling extra.
        if(removeCertificates) {
            intent.putExtra("certificate-removed", removedCertificates);
        } else if(networkDeviceNotFound){
            intent.putExtra("certificate-handling", "certificate-failure-network-device-not-found");
        } else if(certificateSuccess) {
            intent.putExtra("certificate-handling", "certificate-storage-success");
        } else if (certificateStorageResult != null) {
            if (certificateStorageResult == TrustChecker.Result.STORAGE_FAILED) {
                intent.putExtra("certificate-handling", "certificate-storage-failure");
            } else if (certificateStorageResult == TrustChecker.Result.CONNECTION_FAILED) {
                intent.putExtra("certificate-handling", "certificate-storage-connection-failure");
            }
        }

        if(!TextUtils.isEmpty(printerAddress)) {
            intent.putExtra("printer-address", printerAddress);
        }

        if(requestIntent != null) {
            intent.putExtra("request-action", requestIntent.getAction());
        }

        return intent;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return storeCertificate((Void[])params);
    }
}
