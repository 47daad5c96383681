/*
 * Picks which removal dialog to show for a job bundle: the stop-printing dialog for a processing
 * job, and the remove-notification dialog otherwise.
 */
package com.hp.android.print.job;

import android.app.Activity;
import android.os.Bundle;

import com.hp.android.print.R;

public class RemoveJobDialog extends PrintJobHandler {

	public RemoveJobDialog(Activity activity) {
		super(activity);
	}
	
	@Override
	public void onIntent(Bundle data) {
		// Dialog #6 must be only displayed if job status is processing; otherwise, display #5
		final PrintJobStatus status = PrintJobStatus.valueOf(data.getString("com.hpeprint.intent.extra.JOB_STATUS"));
		
		if(PrintJobStatus.PROCESSING.equals(status)) {
			activity.showDialog(JobNotificationDialogActivity.DIALOG_STOP_PRINTING, data);
		} else {
			activity.showDialog(JobNotificationDialogActivity.DIALOG_REMOVE_NOTIFICATION, data);
		}
	}

	@Override
	public int getRemoveNotificationMessageId() {
		return R.string.cRemoveNotificationMessage;
	}
}
