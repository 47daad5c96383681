/*
 * Cancels every job held by the service's job handler in the background. It returns an intent for
 * BasePrintTask to deliver, which carries the request's action when the request has one.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;

import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.printservice.WPrintService;

public class CancelAllJobsTask extends BasePrintTask {
	public CancelAllJobsTask(ClientRequest request, WPrintService service) {
		super(request, service);
	}

	protected Intent buildCancelAllIntent(Void ... cancelJobParams) {
		// cancel all jobs currently underway
		int jobsCanceled = serviceRef.get().getJobHandler().cancelAllJobs();
		Intent resultsIntent = new Intent();
		// A negative count means failure; a count of zero is still reported as success.
		if (jobsCanceled < 0) {
			resultsIntent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
			resultsIntent.putExtra("print-error", "communication-error");
		} else {
			resultsIntent.setAction("org.ralvino.intent.ACTION_RETURN_CANCEL_ALL_JOBS");
		}
		
		if (requestIntent != null) {
			resultsIntent.putExtra("request-action", requestIntent.getAction());	
		}
		return resultsIntent;		
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return buildCancelAllIntent();
	}
}
