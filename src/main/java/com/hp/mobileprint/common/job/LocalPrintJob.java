/*
 * Tracks one print job run by the native printer library, keyed by an integer job id. Cancelling
 * and status queries go straight to the native object with that id, while status objects are
 * stored exactly as callers set them. The handle follows the same rule as the cloud job: the
 * bundle's "print-job-handle" entry, or a random UUID when it is null or empty.
 */
package com.hp.mobileprint.common.job;

import android.os.Bundle;
import android.text.TextUtils;

import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.jni.PrinterLib;

import java.util.UUID;

/**
 * Encapsulates a local print job.
 * Holds information about the status of the print job.
 */
public class LocalPrintJob implements PrintJob {
    private final PrinterLib nativeJob;
    /**
     * Boxed from the int constructor argument so getJobId can use toString; for example, 7 becomes
     * "7".
     */
    private final Integer jobId;
    private final Bundle jobBundle;
    private PrintJobStatus status = null;
    private PrintJobStatus lastStatus = null;
    private boolean canceled = false;
    private final String jobHandle;

    public LocalPrintJob(int jobId, Bundle jobBundle, PrinterLib nativeJob) {
        this.nativeJob = nativeJob;
        this.jobId = jobId;
        this.jobBundle = jobBundle;
        String handle = this.jobBundle.getString("print-job-handle");
        jobHandle = TextUtils.isEmpty(handle) ? UUID.randomUUID().toString() : handle;
    }

    @Override
    public String getJobId() {
        return jobId.toString();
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
        int result = nativeJob.cancelJob(jobId);
        // Set whatever code the native call returned, so isCanceled is true after any call to
        // cancel.
        canceled = true;
        return result;
    }

    @Override
    public int queryStatus() {
        // Passes back the native state code unchanged.
        return nativeJob.getJobState(jobId);
    }
}
