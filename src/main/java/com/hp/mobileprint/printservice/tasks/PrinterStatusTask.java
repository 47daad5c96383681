/*
 * Answers a printer status request. Cloud addresses containing "@" are looked up through
 * getPrinterInfo and then polled through a JobStatusPoller. Other non-empty addresses are queried
 * through the native library with the connection parameters from the same lookup. A status report
 * becomes the reply bundle; otherwise the reply is a print error with the lookup's error code or
 * "communication-error". The address and originating action are echoed either way.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.eprint.status.JobStatusPoller;
import com.hp.mobileprint.cloud.eprint.status.PrinterStatusFetcher;
import com.hp.mobileprint.cloud.eprint.status.PrinterStatusSource;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.common.jobinfo.PrintJobInfo;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.printservice.WPrintService;

public class PrinterStatusTask extends PrinterInfoTask
{
	private AuthSession eprintClient;
	private CloudRequester cloudClient;
	private PrinterLib printerJni;
	
	public PrinterStatusTask(ClientRequest request, 
			WPrintService serviceRef, 
			PrinterLib printerJni, 
			AuthSession eprintClient, 
			CloudRequester cloudClient) {
		super(request, serviceRef, printerJni, eprintClient, cloudClient);
		this.eprintClient = eprintClient;
		this.cloudClient = cloudClient;
		this.printerJni = printerJni;
	}

	protected Intent buildIntent(Void... params){        
		PrintJobInfo printerInfo = null;
		String printerAddress = null;
		String printError = null;
		PrintJobStatus statusReport = null;
		boolean fileMode = false;

		if (requestExtras != null) {
			printerAddress = requestExtras.getString("printer-address");
			fileMode = requestExtras.getBoolean("print-to-file", false);
		}

		// For cloud addresses polling runs only when the error code is null.
		if ((!TextUtils.isEmpty(printerAddress)) && (printerAddress.contains("@"))) {
			printerInfo = getPrinterInfo(printerAddress,fileMode,false);
			// Null info leaves both the report and the error null, which ends as
			// "communication-error".
			if (printerInfo != null) {
				String errorCode = printerInfo.getErrorCode();
				if (errorCode == null) {
					PrinterStatusSource fetcher = new PrinterStatusFetcher(cloudClient, eprintClient);
					fetcher.setEmail(printerAddress);
					JobStatusPoller poller = new JobStatusPoller(serviceRef.get(), null, fetcher, printerAddress);
					statusReport = poller.getStatusReport();
				} else {
					// The lookup's error code is forwarded as the print-error instead of polling.
					printError = errorCode;
				}
			}
		} else if (!TextUtils.isEmpty(printerAddress)) {
			printerInfo = getPrinterInfo(printerAddress,fileMode,false);
			if (printerInfo != null) {
				// A null report from the native query also leads to the error reply.
				statusReport = printerJni.getCallbackParams(printerInfo.getConnectionParams());
			}            
		}

		Intent intent = new Intent();
		Bundle extras;
		extras = null;
		if (statusReport != null) {
			intent.setAction("org.ralvino.intent.ACTION_RETURN_GET_PRINTER_STATUS");
			// The status report supplies the bundle; the address is then added to it.
			extras = statusReport.getStatusBundle();
		} else {
			extras = new Bundle();
			intent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
			extras.putString("print-error", 
					(printError == null) ? "communication-error":printError);
		}

		if (!TextUtils.isEmpty(printerAddress)) {
			extras.putString("printer-address", printerAddress);
		}

		intent.putExtras(extras);

		// The original action lets the receiver match this reply to its request.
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
