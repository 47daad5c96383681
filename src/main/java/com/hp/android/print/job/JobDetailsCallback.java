/*
 * Contract for handing a JobDetails result and its Condition back from a worker thread; being
 * Serializable lets implementations travel in an Intent or Bundle.
 */
package com.hp.android.print.job;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.hp.android.print.preview.job.JobDetails;
import com.hp.eprint.utils.Condition;

import java.io.Serializable;

public interface JobDetailsCallback extends Serializable {
    
    @WorkerThread void deliver(@NonNull final JobDetails result, @NonNull final Condition condition);
}
