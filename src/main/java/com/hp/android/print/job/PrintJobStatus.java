/*
 * Enumerates print job outcomes and maps a status name to an icon resource and a user message.
 * Both static methods resolve the name with valueOf, which throws IllegalArgumentException for an
 * unknown name and NullPointerException for null rather than returning null.
 */
package com.hp.android.print.job;

import android.content.Context;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;

/**
 * Print Job status definitions
 */
public enum PrintJobStatus {
    SUCCESS, FAIL, FAILED_BLOCKED_REASON__DOOR_OPEN, FAILED_BLOCKED_REASON__JAMMED, FAILED_BLOCKED_REASON__OFFLINE,
    FAILED_BLOCKED_REASON__OUT_OF_INK, FAILED_BLOCKED_REASON__OUT_OF_PAPER, FAILED_BLOCKED_REASON__OUT_OF_TONER,
    INCOMPLETE, PROCESSING, UNKNOWN;

    /**
     * FAIL and every blocked-reason failure share the error icon; UNKNOWN gets the alert icon.
     */
    public static int getStatusIconResource(String jobStatus) {
        int iconId = 0;
        PrintJobStatus status = PrintJobStatus.valueOf(jobStatus);
        if (status != null) {
            switch (status) {
                case SUCCESS:
                    iconId = R.drawable.ic_job_sucess;
                    break;
                case PROCESSING:
                    iconId = R.drawable.ic_loading;
                    break;
                case INCOMPLETE:
                    iconId = R.drawable.ic_job_submitted;
                    break;
                case FAIL:
                case FAILED_BLOCKED_REASON__OUT_OF_PAPER:
                case FAILED_BLOCKED_REASON__OFFLINE:
                case FAILED_BLOCKED_REASON__OUT_OF_INK:
                case FAILED_BLOCKED_REASON__OUT_OF_TONER:
                case FAILED_BLOCKED_REASON__JAMMED:
                case FAILED_BLOCKED_REASON__DOOR_OPEN:
                    iconId = R.drawable.ic_job_error;
                    break;
                case UNKNOWN:
                    iconId = R.drawable.ic_job_alert;
                    break;
            }
        }
        return iconId;
    }

    /**
     * Uses the application context, so messages can be built without an activity.
     */
    private static String getStringById(int id) {
        Context context = EprintApplication.getAppContext();
        return context.getString(id);
    }

    /**
     * INCOMPLETE gets the same text as SUCCESS. A photo job always uses the counted photo text, a
     * document job with at most one page, including zero, uses the single-document text, and 3
     * pages formats the counted documents text with 3. UNKNOWN leaves the result null.
     */
    public static String getStatusMessage(String value, int numOfPages, boolean isPhotoPrinted) {
        String statusMsg = null;
        PrintJobStatus status = PrintJobStatus.valueOf(value);

        if (status != null) {
            switch (status) {
                case INCOMPLETE:
                case SUCCESS:
                    if (isPhotoPrinted) {
                        statusMsg = String.format(getStringById(R.string.cSuccessNumberPhotoPrinted), numOfPages);
                    } else if (numOfPages <= 1) {
                        statusMsg = getStringById(R.string.cSuccessDocumentPrinted);
                    } else {
                        statusMsg = String.format(getStringById(R.string.cSuccessNumberDocsPrinted), numOfPages);
                    }
                    break;
                case FAIL:
                    statusMsg = getStringById(R.string.cJobFailed);
                    break;
                case PROCESSING:
                    statusMsg = getStringById(R.string.cProcessingEllipsis);
                    break;
                case FAILED_BLOCKED_REASON__OUT_OF_PAPER:
                    statusMsg = getStringById(R.string.cPrinterOutPaper);
                    break;
                case FAILED_BLOCKED_REASON__OFFLINE:
                    statusMsg = getStringById(R.string.cPrinterOffline);
                    break;
                case FAILED_BLOCKED_REASON__OUT_OF_INK:
                    statusMsg = getStringById(R.string.cPrinterOutInk);
                    break;
                case FAILED_BLOCKED_REASON__OUT_OF_TONER:
                    statusMsg = getStringById(R.string.cPrinterOutToner);
                    break;
                case FAILED_BLOCKED_REASON__JAMMED:
                    statusMsg = getStringById(R.string.cPaperJam);
                    break;
                case FAILED_BLOCKED_REASON__DOOR_OPEN:
                    statusMsg = getStringById(R.string.cDoorCoverOpen);
                    break;
            }
        }

        return statusMsg;
    }
}
