/*
 * Tracks one print job sent through the cloud path: its id, the request bundle, the submitter used
 * to reach the server, and the current and previous status, which are set from outside. The handle
 * comes from the bundle's "print-job-handle" entry, or is a random UUID when that entry is null or
 * empty, so every job has a non-empty handle. startPolling runs a status poller on a new timer
 * every 4 seconds. The service is held only through a weak reference, so this job does not keep it
 * alive.
 */
package com.hp.mobileprint.common.job;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.job.EprintException;
import com.hp.mobileprint.cloud.eprint.job.JobSubmitter;
import com.hp.mobileprint.cloud.eprint.status.JobStatusPoller;
import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.UUID;

/**
 * Encapsulates a cloud print job.
 * Holds information about the status of the print job.
 */
public class CloudPrintJob implements PrintJob {
    private static final String TAG = CloudPrintJob.class.getSimpleName();

    public static final int MAX_RETRIES = 4;

    /**
     * Only weakly held, so get() can return null once the service has been collected; that value
     * is passed straight to the poller in startPolling.
     */
    private final WeakReference<WPrintService> serviceRef;
    private final String jobId;
    private final Bundle jobBundle;
    private PrintJobStatus status = null;
    private PrintJobStatus lastStatus = null;
    private boolean canceled = false;
    private final JobSubmitter eprintJob;
    private final String jobHandle;

    public CloudPrintJob(String jobId, Bundle jobBundle, JobSubmitter eprintJob,
                         WPrintService service) {
        this.serviceRef = new WeakReference<WPrintService>(service);
        this.eprintJob = eprintJob;
        this.jobId = jobId;
        this.jobBundle = jobBundle;
        String handle = jobBundle.getString("print-job-handle");
        // For example, a bundle with no handle or "" gets a fresh UUID string, while a handle of
        // "abc" is kept as "abc".
        jobHandle = TextUtils.isEmpty(handle) ? UUID.randomUUID().toString() : handle;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @Override
    public void setStatus(PrintJobStatus status) {
        this.status = status;
    }

    @Override
    public Bundle getJobBundle() {
        return jobBundle;
    }

    @Override
    public void setLastStatus(PrintJobStatus status) {
        lastStatus = status;
    }

    @Override
    public String getJobHandle() {
        return jobHandle;
    }

    @Override
    public PrintJobStatus getStatus() {
        return status;
    }

    @Override
    public PrintJobStatus getLastStatus() {
        return lastStatus;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public int cancel() {
        // Stays -1 unless verify returns without throwing.
        int result = -1;

        // Cancel the job with eprint server
        try {
            eprintJob.verify();
            // The flag is only set after the server call succeeds, so on an exception isCanceled
            // still reports false.
            canceled = true;
            result = 0;
        } catch (EprintException ex) {
            Log.e(TAG, "No Job to cancel or error canceling cloud job.");
        }

        return result;
    }

    @Override
    public int queryStatus() {
        return 0;
    }

    public void startPolling() {
        JobStatusPoller poller = new JobStatusPoller(serviceRef.get(), eprintJob, null, jobId);
        Timer timer = new Timer();
        // Zero delay makes the first poll run at once, then again every 4000 ms on the timer's own
        // thread.
        timer.schedule(poller, 0L, 4000L);
    }

    public int getLastError() {
        return 0;
    }
}
