package com.hp.android.print.job;

import android.support.annotation.ae;
import android.support.annotation.au;

import com.hp.android.print.preview.job.JobDetails;
import com.hp.eprint.utils.Condition;

import java.io.Serializable;

/**
 * Serializable so that it can be carried in an Intent or Bundle.
 */
public interface JobDetailsCallback extends Serializable {
    
    /**
     * Called once with the loaded details and the condition that goes with them.
     */
    @au void deliver(@ae final JobDetails result, @ae final Condition condition);
}
