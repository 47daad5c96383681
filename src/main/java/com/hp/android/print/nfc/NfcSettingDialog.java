/*
 * Asks the user how to connect to a printer found over NFC, with an Always button and a Just once
 * button. Both buttons save a preference through the NfcHelper and then switch to the NFC printer.
 * Cancelling clears the static printing flag and tells the selection listener. setNfcHelper must
 * be called before the dialog is created, because the builder and the button handlers use the
 * activity and helper it stores. Creating the dialog also sends an analytics page view chosen by
 * the type of the hosting activity.
 */
package com.hp.android.print.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.job.JobSetupActivity;
import com.hp.android.print.preview.BasePreviewActivity;
import com.hp.android.print.printer.PrintersActivity;
import com.hp.android.print.utils.Log;
import com.hp.android.services.analytics.AnalyticsAPI;

public class NfcSettingDialog extends DialogFragment {
	
	private static final String TAG = NfcSettingDialog.class.getName();
	
	/**
	 * Both fields stay null until setNfcHelper is called, because the no-argument constructor sets
	 * nothing.
	 */
	private Activity mActivity = null;
	private NfcHelper mNfcHelper = null;
	
	public NfcSettingDialog() {
	}
	
	public void setNfcHelper(Activity activity, NfcHelper nfcHelper) {
		this.mActivity = activity;
		this.mNfcHelper = nfcHelper;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Log.d(TAG, "Creating a " + NfcSettingDialog.class.getSimpleName());
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.cConnectToPrinter)
        	   .setMessage(R.string.cConnectoToPrinterDisclaimer)
               .setPositiveButton(R.string.cAlways, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Always saves false and Just once saves true. Both buttons then switch
                	   // with the same false argument.
                	   mNfcHelper.saveNfcPreference(false);
                	   mNfcHelper.switchToNfcPrinterNow(false);
                   }
               })
               .setNegativeButton(R.string.cJustOnce, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   mNfcHelper.saveNfcPreference(true);	
                	   mNfcHelper.switchToNfcPrinterNow(false);
                   }
               });
        analytics();
        return builder.create();
    }
    
    private void analytics(){
        Intent nfcOptions = null;
        // The tablet main screen and the preview screens share one page. Any other activity type
        // matches no branch and sends nothing.
        if (EprintTabletMainActivity.class.isInstance(mActivity) || BasePreviewActivity.class.isInstance(mActivity)){
            nfcOptions = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_NFC_OPTIONS);
        }else if(JobSetupActivity.class.isInstance(mActivity)){
            nfcOptions = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINT_SETTINGS_NFC_OPTIONS);
        } else if(PrintersActivity.class.isInstance(mActivity)){
            nfcOptions = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINTERS_NFC_OPTIONS);
        }
        if(nfcOptions != null){
            mActivity.startService(nfcOptions);
        }
    }
   
    public void onCancel(DialogInterface dialog) {
    	// Resets the static printing flag. If a listener is set, it then reports the cancellation
    	// with no exception.
    	NfcHelper.setPrinting(false);
    	if (mNfcHelper.getOnPrinterSelectedListener() != null) {
    		mNfcHelper.getOnPrinterSelectedListener().onSelectionProcessCanceled(null);
    	}
    	super.onCancel(dialog);
    }
}
