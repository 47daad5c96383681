/*
 * Callback through which a caller hands over finished job details.
 */
package com.hp.android.print.preview.render;

import com.hp.android.print.preview.job.JobDetails;

public interface JobDetailsListener {

    public void showJobDetails(JobDetails jobDetails);
}
