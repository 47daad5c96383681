/*
 * Handles a job-status intent by parsing its status into PrintJobStatus and asking the activity to
 * show either the stop-printing dialog or the remove-notification dialog, passing the same bundle
 * on to the dialog.
 */
package com.hp.android.print.job;

import android.app.Activity;
import android.os.Bundle;

import com.hp.android.print.R;

public class JobStatusDialogHandler extends PrintJobHandler {

	public JobStatusDialogHandler(Activity activity) {
		super(activity);
	}

	@Override
	public void onIntent(Bundle bundle) {
		// Enum valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException when the extra is missing, so the bundle must carry a valid status
		// name.
		PrintJobStatus jobStatus = PrintJobStatus.valueOf(bundle.getString("com.hpeprint.intent.extra.JOB_STATUS"));
		// Dialog 6 for a job still processing, dialog 5 otherwise
		if (PrintJobStatus.PROCESSING.equals(jobStatus)) {
			activity.showDialog(JobNotificationDialogActivity.DIALOG_STOP_PRINTING, bundle);
		}
		else {
			activity.showDialog(JobNotificationDialogActivity.DIALOG_REMOVE_NOTIFICATION, bundle);
		}
	}

	@Override
	public int getRemoveNotificationMessageId() {
		return R.string.cRemoveNotificationText;
	}
}
