/*
 * Answers a resume-job request by finding the job named in the request and checking that it is
 * live. It builds either a resume reply or a communication-error reply, echoing the job handle and
 * the request's action.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.text.TextUtils;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.common.job.PrintJob;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.printservice.WPrintService;

public class ResumeJobTask extends PrinterInfoTask {
    public ResumeJobTask(final ClientRequest request,
                         final WPrintService service,
                         final PrinterLib printerClient,
                         final AuthSession authSession,
                         final CloudRequester cloudRequester)
    {
        super(request, service, printerClient, authSession, cloudRequester);
    }

    /**
     * The status stays at -1 when no job matches the handle or the job is canceled, so both cases,
     * like a negative status from queryStatus, produce the error action. Any status of 0 or more
     * yields the resume action.
     */
    protected Intent buildResumeIntent(Void... unused) {
        final String jobHandle = getJobHandle(requestIntent);

        // Validate job handle
        final PrintJob printJob = serviceRef.get().getJobHandler().findJob(null, jobHandle);

        int status = -1;
        if (printJob != null && !printJob.isCanceled()) {
            status = printJob.queryStatus();
        }

        final Intent response = new Intent();

        if (status < 0) {
            response.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
            response.putExtra("print-error", "communication-error");
        } else {
            response.setAction("org.ralvino.intent.ACTION_RETURN_RESUME_JOB");
        }

        // The handle is echoed only when non-empty, and the request action only when there was a
        // request Intent.
        if (!TextUtils.isEmpty(jobHandle)) {
            response.putExtra("print-job-handle", jobHandle);
        }

        if (requestIntent != null) {
            response.putExtra("request-action", requestIntent.getAction());
        }
        return response;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs the whole lookup and status query on the task's background thread.
        return buildResumeIntent((Void[]) params);
    }
}
