package com.hp.mobileprint.common.job;

import android.os.Bundle;

import com.hp.mobileprint.common.IStatusParams;

/**
 * A print job's identity, settings and status, plus cancel and resume controls.
 */
public interface IPrintJob 
{
	/* Get the job id of this job.
	 * @return String job id 
	 */
	String getJobID();

	/* Get the settings for this job.
	 * @return Bundle job settings 
	 */
	Bundle getSettings();

	/* Get the UUID for this job.
	 * @return String job UUID 
	 */
	String getJobUUID();

	/* To be called at the end of a job.
	 */
	int endJob();
	
	/**
	 * Gets the job status.
	 * @return The job status
	 */
	IStatusParams getJobStatus();
	
	/**
	 * Sets the Job status.
	 * @param params - JobStatus params
	 */
	void setJobStatus(IStatusParams params);
	
	/**
	 * Gets the page status.
	 * @return The page status
	 */
	IStatusParams getPageStatus();
	
	/**
	 * Sets the Page status.
	 * @param params - PageStatus params
	 */
	void setPageStatus(IStatusParams params);
	
	/* returns true if the job is canceled.
	 * @return boolean True if the job is canceled
	 */
	boolean getIsJobCanceled();
	
	/* cancels the job.
	 * @return 0 if cancel completes
	 */
	int cancelJob();

	/* resumes the job.
	 * @return 0 if resume completes
	 */
	int resumeJob();

}
