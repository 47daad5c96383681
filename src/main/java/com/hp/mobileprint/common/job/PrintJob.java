/*
 * Declares what every job type shares: its id and handle, current and last status, cancel state,
 * and int-returning cancel and status query calls.
 */
package com.hp.mobileprint.common.job;

import android.os.Bundle;

import com.hp.mobileprint.common.PrintJobStatus;

/**
 * Common view of a local or cloud job, so callers can track status and cancel without knowing
 * which kind it is.
 */
public interface PrintJob {
    public String getJobId();

    public void setStatus(PrintJobStatus status);

    public Bundle getJobBundle();

    public void setLastStatus(PrintJobStatus status);

    public String getJobHandle();

    public PrintJobStatus getStatus();

    public PrintJobStatus getLastStatus();

    public boolean isCanceled();

    public int cancel();

    public int queryStatus();
}
