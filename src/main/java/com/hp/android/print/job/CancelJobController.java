/*
 * Handles a user's cancel request for a print job and the service's reply to it. onIntent shows
 * either the stop-printing or the remove-notification dialog, depending on whether the stored
 * status is active. cancelJob sends the cancel-job service intent and keeps the job bundle and
 * list position for later. For a submitted job, it attaches the status URL, the cancel URL and a
 * Messenger, so the reply reaches CancelResultHandler while the canceling dialog is shown. Any
 * other job is reported done at once. Replies rely on the fields cancelJob stored, so they only
 * make sense after that call.
 */
package com.hp.android.print.job;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.hp.android.print.R;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.cloud.data.job.JobState;
import com.hp.eprint.cloud.data.job.PrintJob;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CancelJobController extends PrintJobHandler {
	/**
	 * Receives the service's replies through the Messenger built in cancelJob. The controller is
	 * held weakly, so a pending reply does not keep it alive, and a reply that arrives after it is
	 * gone is dropped.
	 */
	private static class CancelResultHandler extends Handler {
		private final WeakReference<CancelJobController> ownerRef;
		
		public CancelResultHandler(final CancelJobController controller){
			ownerRef = new WeakReference<CancelJobController>(controller);
		}
		
		@Override
		public void handleMessage(final Message msg) {
			CancelJobController owner = ownerRef.get();
			if (owner!= null) {
				Intent result = (Intent) msg.obj;
	            int jobId = result.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
	            // The reply's JOB_ID defaults to 0 when absent. A reply whose id differs from the
	            // job stored by the last cancelJob call is ignored.
	            if (jobId == owner.jobBundle.getInt("com.hpeprint.intent.extra.JOB_ID")) {
	            	//the progress dialog may not be showing anymore
	            	try{
	            		// dismissDialog throws IllegalArgumentException for a dialog id that was
	            		// never shown, which is why the exception is swallowed here.
	            		owner.activity.dismissDialog(JobNotificationDialogActivity.DIALOG_CANCELING);
	            	} catch (IllegalArgumentException e){}
	                switch (msg.what) {
		                // For this code, the cancel counts as successful: the success page is
		                // recorded and the position saved by cancelJob is reported as updated.
		                case 1946157062:
		                	owner.trackCancelSuccess();
		                    owner.listener.onJobUpdated(owner.position, true);
		                    break;
		                // For this code, the stored bundle is updated in place with the reply's
		                // status, and its file list is replaced only when the reply carries one.
		                // With no status, nothing changes and the activity is not told.
		                case 1946157067:
		                	String status = result.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS");
		                	if (status != null) {
		                		owner.jobBundle.putString("com.hpeprint.intent.extra.JOB_STATUS", status);
		                		
		                		ArrayList<Bundle> docsBundleList = result.getParcelableArrayListExtra("com.hpeprint.intent.extra.JOB_FILES");
		                		if (docsBundleList != null) {
		                			owner.jobBundle.putParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES", docsBundleList);
		                		}
		                		
		                		((JobUpdateListener)owner.activity).onJobUpdated(owner.jobBundle);
		                	}
	                	break;
	                }
	            }
			}
		}

	}
	
	public interface JobUpdateListener {
		void onJobUpdated(Bundle jobBundle); 
	}
	
	/**
	 * Built with this at field initialization, so the same handler backs every Messenger sent by
	 * cancelJob.
	 */
	private Handler handler = new CancelResultHandler(this);
	
	private int position;
	private Bundle jobBundle;

	public CancelJobController(Activity activity) {
		super(activity);
	}

	@Override
	public void onStart() {
        Intent startIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_JOB_QUEUE_EPRINT_CANCEL);
        activity.startService(startIntent);
	}

	@Override
	public void onIntent(Bundle jobBundle) {
    	if (JobState.isActive(JobState.valueOf(jobBundle.getString("com.hpeprint.intent.extra.JOB_STATUS")))) {
    		activity.showDialog(JobNotificationDialogActivity.DIALOG_STOP_PRINTING, jobBundle);
    	} else {
    		activity.showDialog(JobNotificationDialogActivity.DIALOG_REMOVE_NOTIFICATION, jobBundle);
    	}
	}

	@Override
	public int getRemoveNotificationMessageId() {
		return R.string.cRemoveNotificationMessage;
	}

	@Override
	public void cancelJob(Bundle jobBundle, int position) {
		String category = jobBundle.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
		
		Intent removeJobIntent = IntentUtils.createIntent(activity, "org.ralvino.intent.action.CANCEL_JOB", category);
		removeJobIntent.putExtra("com.hpeprint.intent.extra.JOB_ID", jobBundle.getInt("com.hpeprint.intent.extra.JOB_ID"));
		
        // Saved for the handler, which compares against this bundle's JOB_ID and reports this
        // position.
        this.jobBundle = jobBundle;
        this.position = position;
        
		boolean isSubmitted = JobState.isSubmitted(JobState.valueOf(jobBundle.getString("com.hpeprint.intent.extra.JOB_STATUS")));
        if (isSubmitted) {
            String statusUrl = jobBundle.getString(PrintJob.EXTRA_STATUS_URL);
        	removeJobIntent.putExtra(PrintJob.EXTRA_STATUS_URL, statusUrl);
        	// String.replace swaps every occurrence, so a URL ending in "a/status" becomes
        	// "a/cancel/".
        	removeJobIntent.putExtra(PrintJob.EXTRA_CANCEL_URL, statusUrl.replace("status", "cancel/"));
        	removeJobIntent.putExtra("org.ralvino.intent.extra.REPLY_TO", new Messenger(handler));
        }
        activity.startService(removeJobIntent);
 
        // Submitted jobs wait for the service reply. Other jobs are reported right away through
        // the activity, which must implement PrintJobHandler.JobListener.
        if (isSubmitted) {
        	activity.showDialog(JobNotificationDialogActivity.DIALOG_CANCELING, jobBundle);
        } else {
            trackCancelSuccess();
            ((PrintJobHandler.JobListener) activity).onJobUpdated(position, true);
        }
	}
	
	private void trackCancelSuccess() {
        Intent cancelSuccessfulIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_JOB_QUEUE_EPRINT_CANCEL_SUCCESS);
        activity.startService(cancelSuccessfulIntent);
	}
}
