/*
 * Cancels the single job named by the request's print-job-handle extra and returns a result intent
 * for BasePrintTask to deliver. The job is looked up by handle in the service's job handler. Its
 * cancel status picks either a cancel-job confirmation or a communication-error print error. Each
 * outcome is also logged as a print-job-cancelled analytics event.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.text.TextUtils;

import com.hp.mobileprint.analytics.EventTracker;
import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.common.job.PrintJob;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.printservice.WPrintService;

public class CancelJobTask extends PrinterInfoTask {
	public CancelJobTask(ClientRequest request, WPrintService service, PrinterLib printerLib,
			AuthSession eprintAuth, CloudRequester cloudAccount) {
		super(request, service, printerLib, eprintAuth, cloudAccount);
	}

	private void logJobState(String detail) {
		EventTracker.trackEvent("job-state", "print-job-cancelled", detail);
	}

	protected Intent buildCancelJobIntent(Void ... cancelJobParams) {
		// Stays at -1 when no job matches the handle, and that gives the error reply.
		int jobCancelled = -1;
		String jobHandle = getJobHandle(requestIntent);

		// look up the job by its handle
		PrintJob currentJob = serviceRef.get().getJobHandler().findJob(null, jobHandle);
		// job could already have completed
		if (currentJob != null) {
			// cancel this job
			if (!currentJob.isCanceled()) {
				jobCancelled = currentJob.cancel();
			} else {
				// A job that is already cancelled counts as success, so repeating the request does
				// not report an error.
				jobCancelled = 0;
			}
		}

		Intent resultsIntent = new Intent();
		if (jobCancelled < 0) {
			resultsIntent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
			resultsIntent.putExtra("print-error", "communication-error");

			logJobState("error: communication-error");
		} else {
			resultsIntent.setAction("org.ralvino.intent.ACTION_RETURN_CANCEL_JOB");

			logJobState("ok");
		}

		// The handle is sent back only when it is non-empty, so the caller can match the reply to
		// its job.
		if (!TextUtils.isEmpty(jobHandle)) {
			resultsIntent.putExtra("print-job-handle", jobHandle);
		}
		if (requestIntent != null) {
			resultsIntent.putExtra("request-action", requestIntent.getAction());	
		}

		return resultsIntent;		
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return buildCancelJobIntent();
	}
}
