/*
 * Lists preview error states, each pairing a retryable flag with the string resource for its
 * message; NONE holds 0 instead of a resource.
 */
package com.hp.android.print.preview;

import com.hp.android.print.R;

public enum ErrorState {
    NONE(true, 0),
    SDCARD_UNMOUNTED(true, R.string.cSDcardNotAvailable),
    /**
     * Two non-retryable states share one message with INVALID_FILE_FORMAT below.
     */
    DOCUMENT_CORRUPTED(false, R.string.cErrorWasEncountered),
    UNABLE_TO_LOAD_IMAGE(true, R.string.cErrorLoadPreviewImage),
    INVALID_FILE_FORMAT(false, R.string.cErrorWasEncountered),
    INVALID_PDF_FILE(false, R.string.cErrorFileNotPrintable);

    public final boolean retryable;
    public final int messageResId;

    private ErrorState(boolean retryable, int messageResId) {
        this.retryable = retryable;
        this.messageResId = messageResId;
    }
}
