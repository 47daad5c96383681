/*
 * Answers a request for a printer's capabilities together with its current status, as an Intent.
 * The address and print-to-file flag from the request bundle select the printer info, which is
 * looked up through the base class with its last flag set to true. If the lookup fails, the reply
 * is an error action with an error code. Otherwise the capabilities bundle gets the communication
 * port and, when the printer info holds a status, the status fields. The reply also echoes the
 * printer address and the requesting action.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.cloud.eprint.status.EPrintStatus;
import com.hp.mobileprint.cloud.eprint.status.EPrintStatusThread;
import com.hp.mobileprint.cloud.eprint.status.IEPrintStatus;
import com.hp.mobileprint.cloud.eprint.status.IEPrintStatusThread;
import com.hp.mobileprint.common.IStatusParams;
import com.hp.mobileprint.common.messaging.AbstractMessage;
import com.hp.mobileprint.common.printerinfo.IPrinterInfo;
import com.hp.mobileprint.jni.IwprintJNI;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;

public class GetPrinterCapabilitiesStatusTask extends AbstractPrinterInfoTask
{
	private final static String TAG = GetPrinterCapabilitiesStatusTask.class.getSimpleName();

	private WeakReference<WPrintService> mServiceRef = null;
	private IwprintJNI mJNI = null;
	private IEPrintAccount mEprintAccount = null;
	private IConnector mCloudConnector = null;

    public GetPrinterCapabilitiesStatusTask(AbstractMessage msg, WPrintService service,
	                                        IwprintJNI jni, IEPrintAccount eprintAccount, IConnector cloudConnector)
    {
        super(msg, service.getJobHandler(), jni, eprintAccount, cloudConnector);
	    mServiceRef = new WeakReference<WPrintService>(service);
	    mEprintAccount = eprintAccount;
	    mCloudConnector = cloudConnector;
        mJNI = jni;
    }

    @Override
    protected Intent doInBackground(Void... arg0) {
	    String address = null;
	    boolean printToFile = false;
	    if (mBundleData != null) {
		    address = mBundleData.getString("printer-address");
		    printToFile = mBundleData.getBoolean("print-to-file", false);
	    }

	    IPrinterInfo entry = getPrinterInfo(address, printToFile, mBundleData, true);
        Intent returnIntent = new Intent();
        Bundle response = new Bundle();
        // Any of three failures gives the error reply: no entry, no capabilities, or an error
        // result recorded on the entry. A null or empty error string falls back to the
        // communication error.
        if ((entry == null) || (entry.getPrinterCaps() == null) || (entry.getErrorResult() != null)) {
            String error = (entry != null) ? entry.getErrorResult() : null;
            returnIntent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
            response.putString("print-error", TextUtils.isEmpty(error) ? "communication-error" : error);
            Log.e(TAG, "error: " + error);
        }
        else {
            returnIntent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES_STATUS");
            // The empty response bundle is replaced by the capabilities bundle. The second
            // argument is whether the cloud account could be set up from the request bundle.
            response = entry.getPrinterCaps().getPrinterCapabilities(address, mEPrintAccount.setupAccount(mBundleData));
            response.putInt("communication-port", entry.getPortNum());
            // The status comes from the looked-up entry rather than a separate query. A null
            // status simply leaves the status fields out of the reply.
            IStatusParams status = entry.getPrinterStatus();
            if (status != null) {
                status.fillInStatusBundle(response);
            }
        }

        // The address and request action are added on both the error and success paths, so either
        // reply can be matched to its request the same way.
        if (!TextUtils.isEmpty(address)) {
            response.putString("printer-address", address);
        }
        returnIntent.putExtras(response);
        if (mIntent != null) {
            returnIntent.putExtra("request-action", mIntent.getAction());
        }
        return returnIntent;
    }

	private StatusResult getStatus(String address, IPrinterInfo printerInfo)
	{
		IStatusParams status = null;
		String errorResult = null;
		if ((!TextUtils.isEmpty(address)) && (printerInfo != null)) {
			// addresses containing '@' belong to ePrint (cloud) printers
			if (address.contains("@")) {
				if (printerInfo.getErrorResult() == null) {
					IEPrintStatus ePrintStatus = new EPrintStatus(mCloudConnector, mEprintAccount);
					ePrintStatus.setPrinterAddress(address);
					IEPrintStatusThread ePrintStatusThread = new EPrintStatusThread(mServiceRef.get(), null, ePrintStatus, address);
					status = ePrintStatusThread.getPrinterStatus();
				}
				else
				{
					errorResult = printerInfo.getErrorResult();
				}
			}
			else {
				status = mJNI.callNativeGetPrinterStatus(address, printerInfo.getPortNum());
			}
		}

		return new StatusResult(status, errorResult);
	}

	private class StatusResult
	{
		private IStatusParams mStatus = null;
		private String mError = null;

		public StatusResult(IStatusParams status, String error)
		{
			mStatus = status;
			mError = error;
		}

		public IStatusParams getStatus() {
			return mStatus;
		}
		public String getError() {
			return mError;
		}
	}

}
