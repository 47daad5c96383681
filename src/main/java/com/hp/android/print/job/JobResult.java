/*
 * Lists the possible outcomes of a print job and maps an outcome name to a user-facing message or
 * a status drawable id, reading strings from the application context. Both static helpers parse
 * the name with valueOf, so result must match a constant name exactly, or valueOf throws.
 */
package com.hp.android.print.job;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;

public enum JobResult {
    SUCCESS, FAIL, INCOMPLETE, PROCESSING;

    public static String getMessage(String result, int numberOfFiles, boolean isImage) {
        String message = null;

        JobResult printerStatus = JobResult.valueOf(result);
        if (printerStatus != null) {
	        switch (printerStatus) {
	            case INCOMPLETE:
	            // INCOMPLETE falls through to SUCCESS and gets the same message. For example,
	            // isImage true with 3 files formats the photo-count string with 3. isImage false
	            // gives the singular string for 1 file and the count string for 2 or more.
	            case SUCCESS:
	                if (isImage) {
	                    message = String.format(getString(R.string.cSuccessNumberPhotoPrinted), numberOfFiles);
	                }
	                else {
	                    if (numberOfFiles == 1) {
	                        message = getString(R.string.cSuccessDocumentPrinted);
	                    }
	                    else {
	                        message = String.format(getString(R.string.cSuccessNumberDocsPrinted), numberOfFiles);
	                    }
	                }
	                break;
	            case FAIL:
	                message = getString(R.string.cJobFailed);
	                break;
	            case PROCESSING:
	                message = getString(R.string.cProcessingEllipsis);
	                break;
	
	            default:
	                break;
	        }
        }

        return message;
    }

    /**
     * Depends on EprintApplication's static application context being available when a message is
     * built.
     */
    private static String getString(int resourceId) {
        return EprintApplication.getAppContext().getString(resourceId);
    }

    public static int getImageResource(String result) {
        int imageResource = 0;

        JobResult printerStatus = JobResult.valueOf(result);
        if (printerStatus != null) {
	        switch (printerStatus) {
	            // PROCESSING has no case here and falls to default, so its result is 0, which
	            // callers must treat as no image.
	            case INCOMPLETE:
	                imageResource = R.drawable.ic_job_submitted;
	                break;
	            case SUCCESS:
	                imageResource = R.drawable.ic_job_sucess;
	                break;
	            case FAIL:
	                imageResource = R.drawable.ic_job_error;
	                break;
	
	            default:
	                break;
	        }
        }

        return imageResource;
    }
}
