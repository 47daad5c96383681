/*
 * Looks up printer info for the address and print-to-file flag in the request bundle. It replies
 * with the printer's capabilities bundle plus its communication port, or with an error action and
 * code. The address and the request's action are echoed in the reply in both cases.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.common.messaging.AbstractMessage;
import com.hp.mobileprint.common.printerinfo.IPrinterInfo;
import com.hp.mobileprint.jni.IwprintJNI;

public class GetPrinterCapabilitiesTask extends AbstractPrinterInfoTask
{
    private static final String TAG = GetPrinterCapabilitiesTask.class.getSimpleName();

    /**
     * Takes the parent Handler directly instead of a service, so this task keeps no reference to
     * the service.
     */
    public GetPrinterCapabilitiesTask(AbstractMessage msg, Handler parentHandler,
	                                  IwprintJNI jni, IEPrintAccount eprintAccount, IConnector cloudConnector)
    {
        super(msg, parentHandler, jni, eprintAccount, cloudConnector);
    }

    @Override
    protected Intent doInBackground(Void... arg0)
    {
	    String address = null;
	    boolean printToFile = false;
	    if (mBundleData != null) {
		    address = mBundleData.getString("printer-address");
		    printToFile = mBundleData.getBoolean("print-to-file", false);
	    }

	    IPrinterInfo entry = getPrinterInfo(address, printToFile, mBundleData, false);
        Intent returnIntent = new Intent();
        Bundle response;
        // No entry, no capabilities or an error result on the entry all lead to the error reply.
        // The code is communication-error when the entry gives no message.
        if ((entry == null) || (entry.getPrinterCaps() == null) || (entry.getErrorResult() != null)) {
            response = new Bundle();

	        String error = (entry != null) ? entry.getErrorResult() : null;
            returnIntent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
            response.putString("print-error", TextUtils.isEmpty(error) ? "communication-error" : error);
            Log.e(TAG, "error: " + error);
        }
        else {
            returnIntent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES");
            // The second argument is the result of setting up the cloud account from the request
            // bundle.
            response = entry.getPrinterCaps().getPrinterCapabilities(address, mEPrintAccount.setupAccount(mBundleData));
            response.putInt("communication-port", entry.getPortNum());
        }

        if (!TextUtils.isEmpty(address)) {
            response.putString("printer-address", address);
        }
        returnIntent.putExtras(response);
        if (mIntent != null) {
            returnIntent.putExtra("request-action", mIntent.getAction());
        }
        return returnIntent;
    }
}
