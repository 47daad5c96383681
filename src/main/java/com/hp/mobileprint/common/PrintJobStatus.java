/*
 * Contract for reading a print job's status: job id, job and printer state, whether the job is
 * done, and the status as a Bundle.
 */
package com.hp.mobileprint.common;

import android.os.Bundle;

public interface PrintJobStatus {
    Bundle fillInStatusBundle(Bundle bundle);

    String getJobID();

    String getJobState();

    Bundle getStatusBundle();

    String getPrinterState();

    boolean isJobDone();
}
