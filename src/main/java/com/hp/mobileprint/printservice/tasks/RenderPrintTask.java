/*
 * Prepares a print job and replies with its final parameters or an error. buildIntent first
 * gathers the files, from a file URI or an explicit file-list. When there is exactly one file of a
 * supported format, it logs in to the cloud session and renders it through CloudDocumentRenderer.
 * For a non-cloud address with native capabilities and job params, it then copies those params,
 * overlays the request extras and asks the native library for the final values. Only a successful
 * final-params call yields ACTION_RETURN_FINAL_PARAMS; every other outcome becomes a print error.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.job.BundlePrintSettings;
import com.hp.mobileprint.cloud.eprint.job.CloudDocumentRenderer;
import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.eprint.printer.PrinterCapabilities;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.common.MimeType;
import com.hp.mobileprint.common.jobinfo.PrintJobInfo;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.jni.wPrintJobParams;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;
import com.hp.mobileprint.printservice.WPrintService;

public class RenderPrintTask extends PrinterInfoTask {
    private final static String TAG = 
    	RenderPrintTask.class.getSimpleName();    
    private AuthSession eprintClient;
    private CloudRequester cloudClient;
    private PrinterLib printerJni;
	
	public RenderPrintTask(ClientRequest request, 
			WPrintService serviceRef, 
			PrinterLib printerJni, 
			AuthSession eprintClient, 
			CloudRequester cloudClient) {
		super(request, serviceRef, printerJni, eprintClient, cloudClient);
		this.eprintClient = eprintClient;
		this.cloudClient = cloudClient;
		this.printerJni = printerJni;
	}

	protected Intent buildIntent(Void... params) 	{    
		// result starts negative; only paths that may go on to compute final params set it to 0.
		int result = -1;
		String printError = null;
		boolean authPrinter = false;    	
		String printerAddress = null;
		boolean fileMode = false;
		String files[] = null;
		wPrintJobParams printParams = null;

		if (requestExtras != null) {
			printerAddress = requestExtras.getString("printer-address");
			fileMode = requestExtras.getBoolean("print-to-file", false);
		}

		PrintJobInfo printerInfo = getPrinterInfo(printerAddress,fileMode,false);

		if (requestIntent != null)  {
			Uri uri = requestIntent.getData();

			if (uri != null) {
				String scheme = uri.getScheme();
				String path = uri.getPath();

				// Only a "file" URI contributes a path, as the single file.
				if (!TextUtils.isEmpty(scheme) && scheme.equals("file")) {
					if (!TextUtils.isEmpty(path)) {
						files = new String[1];
						files[0] = path;
					}   
				}
			}
		}

		// An explicit file-list replaces any file taken from the URI.
		if ( (requestExtras != null) && (requestExtras.containsKey("file-list"))) {
			files = requestExtras.getStringArray("file-list");    			 
		}

		// Rendering is considered only for exactly one file; no files or several files skip it
		// with result 0.
		if ((files != null) && (files.length == 1)) {
			MimeType mimeType = null;
			if ( (requestIntent != null) && (!TextUtils.isEmpty(requestIntent.getType())) && (!requestIntent.getType().equals("image/*")) ) {
				mimeType = MimeType.fromMimeType(requestIntent.getType());
			} else { //If mime type is unset or the generic "image/*", check the file extension
				mimeType = MimeType.fromFileName(files[0]);
			}
			if (mimeType != null) {
				// An unsupported format is not rendered, but result 0 still lets final params be
				// computed.
				if (PrinterCapabilities.isSupportedFormat(mimeType)) {
					// If login fails, result stays -1 and the error is the missing auth token.
					if (eprintClient.login(requestExtras)) {        					
						CloudDocumentRenderer renderer = 
							new CloudDocumentRenderer(eprintClient, cloudClient, 
									serviceRef.get().getContentResolver());        					
						// the renderer returns an error, or null on success
						printError = 
							renderer.renderJob(files[0], mimeType.getMimeType(), 
									new BundlePrintSettings(requestExtras), serviceRef.get().getApplicationContext());
						if (printError != null) {
							Log.e(TAG, "Could not render " + files[0] + " to PDF!");
							result = -1;
						} else {
							result = 0;
						}
					} else {
						printError = "missing-cloud-auth-token-error";
					}
				} else {
					result = 0;
				}
			} else {
				printError = "wprint-invalid-mime-type-error";
				result = -1;
			}
		} else {
			result = 0;
		}

		// A failed render, login or MIME check leaves result -1 and skips the parameter step.
		if (result >= 0) {
			// An empty or cloud address sets authPrinter, which leads to "eprint-printer-error"
			// unless an error was already recorded.
			if (!TextUtils.isEmpty(printerAddress) && !printerAddress.contains("@")) {
				// Without native capabilities and job params, printParams stays null and the reply
				// defaults to "communication-error".
				if ( (printerInfo != null) && 
						((printerInfo.getCapabilities() instanceof wPrintPrinterCapabilities) &&
								(printerInfo.getJobParams() != null)) ) {
					boolean isDesignJet = ((wPrintPrinterCapabilities)printerInfo.getCapabilities()).is_designjet;
					// A copy of the looked-up job params, marked with the DesignJet flag from the
					// capabilities, gets the request extras overlaid before the native call.
					printParams = new wPrintJobParams(((wPrintJobParams)printerInfo.getJobParams()), isDesignJet);
					printParams.updateJobParams(requestExtras);

					int paramsResult = printerJni.getFinalParams(printerInfo.getConnectionParams(), printParams, (wPrintPrinterCapabilities)printerInfo.getCapabilities());
					// A negative native result is mapped to an error code, and clearing
					// printParams turns the reply into an error.
					if (paramsResult < 0) {
						printError = mapPdfError(paramsResult);
						printParams = null;

					}   			     
				}       			
			} else {
				authPrinter = true;
			}
		}


		Log.d(TAG, "final params result: " + result);
		Intent intent = new Intent();
		Bundle resultBundle;
		resultBundle = null;
		// printParams is non-null only when getFinalParams succeeded.
		if (printParams != null) {
			intent.setAction("org.ralvino.intent.ACTION_RETURN_FINAL_PARAMS");
			resultBundle = printParams.getJobParams();
			intent.putExtras(resultBundle);
		} else {
			// An error recorded earlier is kept; otherwise the code is chosen by address kind.
			if (printError == null) {
				if (authPrinter) {
					printError = "eprint-printer-error";
				} else {
					printError = "communication-error";
				}
			}
			intent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
			intent.putExtra("print-error", printError);
		}

		if (!TextUtils.isEmpty(printerAddress)) {
			intent.putExtra("printer-address",printerAddress);
		}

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
