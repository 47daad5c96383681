/*
 * Per-file job statuses, each paired with the label the server reports, with a lookup from label
 * and a mapping to user-facing text taken from string resources.
 */
package com.hp.eprint.cloud.data.job;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;

public enum JobFileStatus {
	OPENED("Opened"),
	TIMED_OUT("TimedOut"),
	PENDING("Pending"),
	PROCESSING("Processing"),
	RENDERED("Rendered"),
	CANCELLED("Cancelled"),
	ABORTED("Aborted"),
	PRINTING("Printing"),
	SENDING_FILE_TO_PRINTER("SendingFileToPrinter"),
	UNKNOWN("Unknown"),
	COMPLETED("Completed");
	
	private String label;
	
	private JobFileStatus(String label) {
		this.label = label;
	}

	/**
	 * Exact, case-sensitive label match; an unknown label or null gives null.
	 */
	public static JobFileStatus fromLabel(String label) {
		for (JobFileStatus o : JobFileStatus.values()) {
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
	 * Takes the constant name such as COMPLETED, not the label. COMPLETED maps to the printed
	 * text, CANCELLED, TIMED_OUT, ABORTED and UNKNOWN map to the failed text, and every other
	 * status gives null.
	 */
	public static String getStatusText(String status) {
		String statusText = null;
		JobFileStatus jobStatus = JobFileStatus.valueOf(status);
		if (jobStatus != null) {
			switch (jobStatus) {
			case COMPLETED:
				statusText = getResourceString(R.string.cPrinted);
				break;
			case CANCELLED:
			case TIMED_OUT:
			case ABORTED:
			case UNKNOWN:
				statusText = getResourceString(R.string.cFailed);
				break;
			default:
				break;
			}
		}
		return statusText;
	}
}
