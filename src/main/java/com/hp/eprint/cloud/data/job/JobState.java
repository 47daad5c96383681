/*
 * Overall job states with their server labels, plus static helpers that map a state to status
 * text, icons and activity checks, and that count per-file results in status bundles. Text and
 * icons come from the application's resources through the app context. Several helpers take a
 * state name and parse it with valueOf, while fromLabel parses the server's label.
 */
package com.hp.eprint.cloud.data.job;

import android.os.Bundle;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;

import java.util.ArrayList;

public enum JobState {
    OPENED("Opened"),
    TIMED_OUT("TimedOut"),
    PENDING("Pending"),
    PROCESSING("Processing"),
    COMPLETED("Completed"),
    CANCELLED("Cancelled"),
    ABORTED("Aborted"),
    COMPLETED_WITH_ERROR("CompletedWithError");
    
	private final String label;
	
	JobState(String label) {
		this.label = label;
	}

	public static JobState fromLabel(String label) {
		for (JobState o : JobState.values()) {
		    if (o.label.equals(label)) {
		    	return o;
		    }
		}

		return null;
	}

	private static String getResourceString(int id) {
		return EprintApplication.getAppContext().getString(id);
	}
	
	/**
	 * Expects the constant name, such as "COMPLETED", and a non-null bundle list whose size is
	 * used as the count. For COMPLETED with three bundles and printPhoto false, the result is the
	 * numbered documents text with 3. One bundle or none gives the single-document text, while
	 * photos always use the numbered form. OPENED gives the sending text, PENDING and PROCESSING
	 * give the submitted text, and COMPLETED_WITH_ERROR gives null.
	 */
	public static String getStatusText(String status, ArrayList<Bundle> bundles, boolean printPhoto) {

		String statusText = null;
		JobState state = JobState.valueOf(status);
		
		if (state != null) {
			int count = bundles.size();
			switch (state) {
			case OPENED:
				statusText = getResourceString(R.string.cSending);
				break;
			case PENDING:
				statusText = getResourceString(R.string.cSubmitted);
				break;
			case PROCESSING:
				statusText = getResourceString(R.string.cSubmitted);
				break;
			case COMPLETED:
				if (printPhoto) {
					statusText = String.format(getResourceString(R.string.cSuccessNumberPhotoPrinted), count);
				}
				else {
					statusText = (count <= 1) ?
							getResourceString(R.string.cSuccessDocumentPrinted) :
								String.format(getResourceString(R.string.cSuccessNumberDocsPrinted), count);
				}
				break;
			case TIMED_OUT:
			case ABORTED:
				statusText = getResourceString(R.string.cJobFailed);
				break;
			case CANCELLED:
				statusText = getResourceString(R.string.cCanceled);
				break;
			default:
				break;
			}
		}
		
		return statusText;
	}

	/**
	 * This method and getFailedText count complementary sets of bundles: for file statuses
	 * COMPLETED, ABORTED, COMPLETED this counts 2 and getFailedText counts 1.
	 */
	public static String getSuccessText(ArrayList<Bundle> bundles, boolean printPhoto) {

		int completedCount = 0;
		for (int i = 0; i < bundles.size(); i++) {
			Bundle bdl = bundles.get(i);

			// Each bundle's per-file status under this key must be a JobFileStatus constant name,
			// since valueOf parses it.
			String jobFileStatus = bdl.getString("com.hpeprint.intent.extra.JOB_FILE_STATUS");
			if (JobFileStatus.valueOf(jobFileStatus).equals(JobFileStatus.COMPLETED)) {
				completedCount++;
			}
		}

		return String.format(getResourceString(printPhoto ? R.string.cSuccessNumberPhotoPrinted : R.string.cSuccessNumberDocsPrinted), completedCount);
	}
	
	/**
	 * The active and finished states split the eight constants between them; null is neither,
	 * which keeps RenderJob polling.
	 */
	public static boolean isActive(JobState state) {
		return OPENED.equals(state) || PENDING.equals(state) || PROCESSING.equals(state);
	}

	/**
	 * The job has reached the server and waits there; an OPENED job is still being sent.
	 */
	public static boolean isPendingOnServer(JobState state) {
		return PENDING.equals(state) || PROCESSING.equals(state);
	}

	/**
	 * Returns 0, meaning no icon, for OPENED.
	 */
	public static int getStatusIcon(String status) {
		int icon = 0;
		JobState jobStatus = JobState.valueOf(status);
		if (jobStatus != null) {
			switch (jobStatus) {
			case PENDING:
			case PROCESSING:
				icon = R.drawable.ic_job_submitted;
				break;
			case COMPLETED:
				icon = R.drawable.ic_job_sucess;
				break;
			case TIMED_OUT:
			case ABORTED:
			case CANCELLED:
				icon = R.drawable.ic_job_error;
				break;
			case COMPLETED_WITH_ERROR:
				icon = R.drawable.ic_job_alert;
				break;
			default:
				break;
			}
		}
		return icon;
	}
	
	public static String getFailedText(ArrayList<Bundle> bundles, boolean printPhoto) {
		int failedCount = 0;
		for (int i = 0; i < bundles.size(); i++) {
			Bundle bdl = bundles.get(i);
			String jobFileStatus = bdl.getString("com.hpeprint.intent.extra.JOB_FILE_STATUS");
			if (!JobFileStatus.valueOf(jobFileStatus).equals(JobFileStatus.COMPLETED)) {
				failedCount++;
			}
		}
		return String.format(getResourceString(printPhoto ? R.string.cPhotosFailed : R.string.cDocumentsFailed), failedCount);
	}
	
	/**
	 * Same test as isPendingOnServer.
	 */
	public static boolean isSubmitted(JobState state) {
		return PENDING.equals(state) || PROCESSING.equals(state);
	}
	
	public static boolean isFinished(JobState state) {
		return TIMED_OUT.equals(state) || CANCELLED.equals(state) || ABORTED.equals(state) || COMPLETED.equals(state) ||  COMPLETED_WITH_ERROR.equals(state);
	}
}
