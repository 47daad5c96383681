/*
 * Answers a capabilities request. It looks up the printer info for the requested address through
 * the inherited getPrinterInfo, passing false as the third argument. It replies with
 * ACTION_RETURN_PRINT_CAPABILITIES and the capabilities bundle, or with a print error. The device
 * identifier, address and originating action are echoed on both paths.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.common.jobinfo.PrintJobInfo;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.printservice.WPrintService;

public class PrinterCapabilitiesTask extends PrinterInfoTask 
{
	private final static String TAG = 
					PrinterCapabilitiesTask.class.getSimpleName();

	public PrinterCapabilitiesTask(ClientRequest request, 
			WPrintService serviceRef , 
			PrinterLib printerJni, 
			AuthSession eprintClient, 
			CloudRequester cloudClient) {
		super(request, serviceRef, printerJni, eprintClient, cloudClient);
	}

	protected Intent buildIntent(Void... params) {
		PrintJobInfo printerInfo = null;
		String deviceIdentifier = null;
		String printerAddress = null;
		boolean fileMode = false;

		if (requestExtras != null)  {
			deviceIdentifier = 
				requestExtras.getString("device-identifier");
			printerAddress = 
				requestExtras.getString("printer-address");
			// The flag is false when the key is absent.
			fileMode = requestExtras.getBoolean("print-to-file", false);
		}

		printerInfo = getPrinterInfo(printerAddress,fileMode,false);

		Intent intent = new Intent();
		Bundle extras = new Bundle();

		// Missing info or capabilities also count as failure.
		if ((printerInfo == null) || 
				(printerInfo.getCapabilities() == null) ||
				(printerInfo.getErrorCode() != null)) {
			String error = null;
			if (printerInfo != null) {
				error = printerInfo.getErrorCode();
			}

			intent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
			// A null or empty error code falls back to "ipp-error", which is the case when the
			// lookup returned no info or no capabilities.
			extras.putString("print-error",
					TextUtils.isEmpty(error) ? "ipp-error" : error);
			Log.e(TAG, "error: " + error);
		} else {
			intent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES");
			// The capabilities bundle, built from the address and the settings read from the
			// request, replaces the empty one, so the port and echoed keys are added to it.
			extras = printerInfo.getCapabilities().getPrinterCapabilities(
					printerAddress, settingsReader.readSettings(requestExtras));
			extras.putInt("communication-port", printerInfo.getPort());
		}   

		// The identifier is echoed even on errors so the client can pair the reply with its
		// device.
		if(!TextUtils.isEmpty(deviceIdentifier)) {
			extras.putString("device-identifier", deviceIdentifier);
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
