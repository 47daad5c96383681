/*
 * Works out the final print job parameters for one print request and replies with an Intent that
 * carries either those parameters or an error code. It reads the printer address and print-to-file
 * flag from the request bundle and looks up the printer info. It then takes the single file to
 * print from the intent's file URI or from a file-list extra. A file whose type needs cloud
 * rendering is first turned into a PDF through the cloud connector and account. For a non-cloud
 * address, the printer's default parameters are merged with the request and passed to the native
 * library for the final values.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.cloud.eprint.device.ePrintPrinterCapabilities;
import com.hp.mobileprint.cloud.eprint.job.EPrintJobParams;
import com.hp.mobileprint.cloud.eprint.job.IRenderCloudJob;
import com.hp.mobileprint.cloud.eprint.job.RenderCloudJobToPDF;
import com.hp.mobileprint.common.MimeType;
import com.hp.mobileprint.common.messaging.AbstractMessage;
import com.hp.mobileprint.common.printerinfo.IPrinterInfo;
import com.hp.mobileprint.jni.IwprintJNI;
import com.hp.mobileprint.jni.wPrintJobParams;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;

public class GetFinalJobParametersTask extends AbstractPrinterInfoTask
{
	private final static String TAG = GetFinalJobParametersTask.class.getSimpleName();

	private WeakReference<WPrintService> mServiceRef = null;
	private IwprintJNI mJNI = null;
	private IEPrintAccount mEprintAccount = null;
	private IConnector mCloudConnector = null;

    public GetFinalJobParametersTask(AbstractMessage msg, WPrintService service,
	                                 IwprintJNI jni, IEPrintAccount eprintAccount,
	                                 IConnector cloudConnector)
    {
        super(msg, service.getJobHandler(), jni, eprintAccount, cloudConnector);
	    mServiceRef = new WeakReference<WPrintService>(service);
	    mEprintAccount = eprintAccount;
	    mCloudConnector = cloudConnector;
        mJNI = jni;
    }

    @Override
    protected Intent doInBackground(Void... params)
    {
	    String address = null;
	    boolean printToFile = false;
	    if (mBundleData != null) {
		    address = mBundleData.getString("printer-address");
		    printToFile = mBundleData.getBoolean("print-to-file", false);
	    }

	    IPrinterInfo entry = getPrinterInfo(address, printToFile, mBundleData, false);
        Intent returnIntent = null;

        // A file URI with a non-empty path gives a one-element list, but a file-list extra in the
        // bundle, when present, replaces that list.
        String[] fileList = null;
        String file = null;
        if (mIntent != null) {
            final Uri uri = mIntent.getData();
            if (uri != null) {
                final String scheme = uri.getScheme();
                final String path = uri.getPath();
                if (!TextUtils.isEmpty(scheme) && (scheme.equals("file") && !TextUtils.isEmpty(path))) {
                    fileList = new String[]{ path };
                }
            }
        }
        if ((mBundleData != null) && (mBundleData.containsKey("file-list"))) {
            fileList = mBundleData.getStringArray("file-list");
        }

        // result starts at -1 and becomes 0 once the file stage succeeds. A value still at -1
        // skips the native step and ends in an error reply.
        int result = -1;
        String errorStr = null;
        MimeType clientMimeType = null;
        // Type detection runs only when there is exactly one file. With no file or several files,
        // result is set to 0 and the native call gets a null file and a null MIME type.
        if ((fileList != null) && (fileList.length == 1)) {
            if ((mIntent == null) || (TextUtils.isEmpty(mIntent.getType())) ||
                    "image/*".equals(mIntent.getType())) {
                clientMimeType = MimeType.getMimeTypeFromExtension(fileList[0]);
            }
            else {
                clientMimeType = MimeType.fromType(mIntent.getType());
            }
            if (clientMimeType != null) {
                // A type that needs cloud rendering also needs the cloud account set up from the
                // bundle. Without it, the request fails with the missing auth token error.
                if (ePrintPrinterCapabilities.isTypeForCloudToRender(clientMimeType)) {
                    boolean isEprintAccountSetup = mEprintAccount.setupAccount(mBundleData);
                    if (isEprintAccountSetup) {
                        IRenderCloudJob renderJob = new RenderCloudJobToPDF(mEprintAccount, mCloudConnector,
                                mServiceRef.get().getContentResolver());

                        // A non-null return is the error string. On success, the rendered PDF path
                        // becomes the file and the type becomes PDF, so the native call sees a
                        // PDF.
                        errorStr = renderJob.doEPrintRenderJob(fileList[0], clientMimeType.getType(),
                                new EPrintJobParams(mBundleData), mServiceRef.get().getApplicationContext());
                        if (errorStr != null) {
                            Log.e(TAG, "Could not render " + fileList[0] + " to PDF!");
                            result = -1;
                        }
                        else {
                            file = renderJob.getPDFPath();
                            clientMimeType = MimeType.PDF;
                            result = 0;
                        }
                    }
                    else {
                        errorStr = "missing-cloud-auth-token-error";
                        result = -1;
                    }
                }
                else {
                    // Types handled locally pass a file path to the native call only when they are
                    // PDF. Other types leave file null but still count as success.
                    if (clientMimeType.equals(MimeType.PDF)) {
                        file = fileList[0];
                    }
                    result = 0;
                }
            }
            else {
                // An unrecognised type leaves result at -1, so the reply carries this invalid MIME
                // type code.
                errorStr = "wprint-invalid-mime-type-error";
            }
        }
        else {
            result = 0;
        }

        wPrintJobParams jobParams = null;
	    boolean ePrintJob = false;
        if (result >= 0) {
            // addresses containing '@' belong to ePrint (cloud) printers
            if ((!TextUtils.isEmpty(address)) && (!address.contains("@"))) {
                // Missing printer info or capabilities leaves jobParams null with no error string,
                // which ends as the communication error below.
                if ((entry != null) && (entry.getPrinterCaps() != null)) {
	                boolean isDesignJet = ((wPrintPrinterCapabilities)entry.getPrinterCaps()).is_designjet;
                    // New parameters are built from the printer's default job parameters and its
                    // design-jet flag, then overlaid with the values in the request bundle.
                    jobParams = new wPrintJobParams((wPrintJobParams)entry.getDefaultJobParams(), isDesignJet);
                    jobParams.updateJobParams(mBundleData);
                    // The native call gets the address, port, file, MIME type, parameters and
                    // capabilities. A negative return discards the parameters and is mapped to an
                    // error string by the base class.
                    int finalParamsResult = mJNI.callNativeGetFinalJobParameters(address, entry.getPortNum(), file,
		                    (clientMimeType != null) ? clientMimeType.getType() : null, jobParams, (wPrintPrinterCapabilities)entry.getPrinterCaps());
                    if (finalParamsResult < 0) {
                        jobParams = null;
                        errorStr = getJobErrorResult(finalParamsResult);
                    }
                }
            }
            else {
	            ePrintJob = true;
            }
        }

        Log.d(TAG, "final params result: " + result);
        returnIntent = new Intent();
        // Non-null jobParams is the only success signal, so a cloud job or an empty address always
        // produces an error reply, even with result 0.
        if (jobParams != null) {
            returnIntent.setAction("org.ralvino.intent.ACTION_RETURN_FINAL_PARAMS");
            returnIntent.putExtras(jobParams.getJobParams());
        }
        else {
            // When no error was recorded, the fallback is the cloud printer code for cloud or
            // empty addresses and the communication code otherwise.
            if (errorStr == null) {
                errorStr = (ePrintJob) ? "eprint-printer-error" : "communication-error";
            }
            returnIntent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
            returnIntent.putExtra("print-error", errorStr);
        }
        // The address and request action are echoed on both paths so the caller can match the
        // reply to its request.
        if (!TextUtils.isEmpty(address)) {
            returnIntent.putExtra("printer-address", address);
        }
        if (mIntent != null) {
            returnIntent.putExtra("request-action", mIntent.getAction());
        }

        return returnIntent;
    }
}
