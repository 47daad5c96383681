/*
 * Cancels cloud print jobs from a notification list and reacts to the service's reply. showDialog
 * picks one of two dialog ids depending on whether the job's status is active. cancelJob sends a
 * cancel intent to a service. For jobs pending on the server, it stores the job bundle and list
 * index, attaches a Messenger wrapping CancelResultHander, and shows dialog 789. The handler later
 * matches the reply's job id against the stored bundle and dismisses that dialog. It then either
 * reports the job's final status to the activity or records the cancel and reports the row
 * removed. Jobs not pending on the server are reported removed at once.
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
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.cloud.data.job.JobState;
import com.hp.eprint.cloud.data.job.PrintJob;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CloudRemoveNotificationControl extends RemoveNotificationControl {
	
	/**
	 * The host activity must implement this, since the handler casts mActivity to it when a reply
	 * carries a job status.
	 */
	public interface OnJobCompletedListener {
		void onJobCompleted(Bundle bundle);
	}
	
	/**
	 * Holds the control only weakly so a queued reply does not keep it, or its activity,
	 * reachable; replies that arrive after it is collected are dropped.
	 */
	private static class CancelResultHander extends Handler {
		private final WeakReference<CloudRemoveNotificationControl> mWeakReference;
		
		public CancelResultHander(CloudRemoveNotificationControl outerClass) {
			mWeakReference = new WeakReference<CloudRemoveNotificationControl>(outerClass); 
		}
		
		@Override
		public void handleMessage(Message message) {
			CloudRemoveNotificationControl outerClass = mWeakReference.get();
			if(outerClass != null){
				Intent intent = (Intent)message.obj;
				
				int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
				// mBundle holds only the job last passed to cancelJob, so replies for any other
				// job id are ignored.
				if (jobId == outerClass.mBundle.getInt("com.hpeprint.intent.extra.JOB_ID")) {
					// The dialog may not be showing, in which case dismissDialog throws
					// IllegalArgumentException, so that failure is swallowed.
					try {
						outerClass.mActivity.dismissDialog(789);
					} catch (IllegalArgumentException e) {
						// Nothing to do
					}
					switch (message.what) {
					// This reply carries the job's resulting status; with no status in it, nothing
					// is reported to the activity.
					case 1946157067:
						String jobStatus = intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS");
						if(jobStatus != null){
							outerClass.mBundle.putString("com.hpeprint.intent.extra.JOB_STATUS", jobStatus);
							ArrayList<Bundle> filesBundle = intent.getParcelableArrayListExtra("com.hpeprint.intent.extra.JOB_FILES");
							if(filesBundle!=null){
								outerClass.mBundle.putParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES", filesBundle);
							}
							
							((OnJobCompletedListener)outerClass.mActivity).onJobCompleted(outerClass.mBundle);
						}
						break;
					// This reply confirms the cancel: analytics records success and the row at the
					// stored index is reported removed.
					case 1946157062:
						outerClass.trackAnalyticsJobCanceled();
						outerClass.mListener.onNotificationRemoved(outerClass.mIndex, true);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Created with the control, so every Messenger built in cancelJob targets this same handler.
	 */
	private Handler mJobResultHandler = new CancelResultHander(this);
	/**
	 * Index and bundle of the job most recently passed to cancelJob; the handler reads both when
	 * the reply arrives.
	 */
	private int mIndex;
	private Bundle mBundle;

	public CloudRemoveNotificationControl(Activity act) {
		super(act);
	}

	@Override
	public void showDialog(Bundle bundle) {
		JobState jobState = JobState.valueOf(bundle.getString("com.hpeprint.intent.extra.JOB_STATUS"));
		if (JobState.isActive(jobState)) {
			// Active jobs get dialog 6 and all others dialog 5; both receive the job bundle.
			mActivity.showDialog(6, bundle);
		} else {
			mActivity.showDialog(5, bundle);
		}
	}

	@Override
	public int getRemoveNotificationMessageId() {
		return R.string.cRemoveNotificationMessage;
	}

	@Override
	public void onCancelJobClick() {
		// Only records the analytics page; the cancel itself is started by cancelJob.
		Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_JOB_QUEUE_EPRINT_CANCEL);
		mActivity.startService(intent);
	}

	@Override
	public void cancelJob(Bundle bundle, int position) {
		String category = bundle.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
		Intent serviceIntent = IntentUtils.createIntent(mActivity, "org.ralvino.intent.action.CANCEL_JOB", category);
		serviceIntent.putExtra("com.hpeprint.intent.extra.JOB_ID", bundle.getInt("com.hpeprint.intent.extra.JOB_ID"));
		
		mBundle = bundle;
		mIndex = position;
		
		JobState jobStatus = JobState.valueOf(bundle.getString("com.hpeprint.intent.extra.JOB_STATUS"));
		boolean checkServerStatus = JobState.isPendingOnServer(jobStatus);
		if (checkServerStatus) {
			String statusUrl = bundle.getString(PrintJob.EXTRA_STATUS_URL);
			serviceIntent.putExtra(PrintJob.EXTRA_STATUS_URL, statusUrl);
			// String.replace swaps every "status" for "cancel/", so ".../status/42" becomes
			// ".../cancel//42".
			serviceIntent.putExtra(PrintJob.EXTRA_CANCEL_URL, statusUrl.replace("status", "cancel/"));
			// Only server-pending jobs get a reply Messenger, so only they produce a message for
			// the handler.
			serviceIntent.putExtra("org.ralvino.intent.extra.REPLY_TO", new Messenger(mJobResultHandler));
		}
		mActivity.startService(serviceIntent);
		
		// Server-pending jobs wait for the service reply behind dialog 789; any other job is
		// treated as cancelled immediately.
		if (checkServerStatus) {
			mActivity.showDialog(789, bundle);
		} else {
			trackAnalyticsJobCanceled();
			((OnNotificationRemovedListener)mActivity).onNotificationRemoved(position, true);
		}
	}
	
	private void trackAnalyticsJobCanceled() {
		Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_JOB_QUEUE_EPRINT_CANCEL_SUCCESS);
		mActivity.startService(intent);
	}
}
