/*
 * Lists the states a document can reach in print and render jobs, each tied to the text the cloud
 * uses for it, and maps a state name to a user message: printed, failed, or none while work is
 * still in progress.
 */
package com.hp.eprint.cloud.data.job;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;

/**
 * A simple generic enumeration for document status across print and render jobs.
 */
public enum DocumentState {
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

    private String mValue;

    DocumentState(String value) {
        mValue = value;
    }

    /**
     * Matches the cloud text exactly, e.g. "TimedOut" gives TIMED_OUT; no match, including null,
     * returns null.
     */
    public static DocumentState fromString(String value) {
        for (DocumentState sJobDocState : values()) {
            if (sJobDocState.mValue.equals(value)) {
                return sJobDocState;
            }
        }
        return null;
    }

    /**
     * Looks up by constant name such as TIMED_OUT, not by cloud text, and valueOf throws
     * IllegalArgumentException for a name that matches no constant; COMPLETED yields the printed
     * text, the four failure states yield the failed text, and the rest yield null.
     */
    public static String getMessage(String printJobDocState) {
        String msg = null;
        DocumentState documentState = DocumentState.valueOf(printJobDocState);
        if (documentState != null) {
            switch (documentState) {
                case COMPLETED:
                    msg = getString(R.string.cPrinted);
                    break;
                case TIMED_OUT:
                case CANCELLED:
                case ABORTED:
                case UNKNOWN:
                    msg = getString(R.string.cFailed);
                    break;
                case OPENED:
                case PENDING:
                case PROCESSING:
                case RENDERED:
                case PRINTING:
                case SENDING_FILE_TO_PRINTER:
                    break;
                default:
                    break;
            }
        }
        return msg;
    }

    private static String getString(int stringId) {
        return EprintApplication.getAppContext().getString(stringId);
    }
}
