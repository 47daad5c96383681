/*
 * Reports job completion, job and printer state, and the job ID, and packs that status into
 * Bundles.
 */
package com.hp.mobileprint.common;

import android.os.Bundle;

public interface IStatusParams {	
	public abstract boolean isJobDone();
	public abstract String getJobState();
	public abstract String getPrinterState();
	public abstract String getJobID();
	public abstract Bundle getStatusBundle();
	public abstract Bundle fillInStatusBundle(Bundle bundle);
}
