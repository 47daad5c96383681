/*
 * Checked exception that pairs one of three integer error codes (generic, unknown content type, no
 * storage space) with an optional cause, so callers can branch on errorType.
 */
package com.hp.android.print.webbrowser;

import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class DownloadException extends Exception {
    @Retention(RetentionPolicy.SOURCE)
    @interface ErrorCode{}
    static final int ERROR_GENERIC = 0;
    static final int ERROR_UNKNOWN_TYPE = 1;
    static final int ERROR_NO_SPACE = 2;
    final int errorType;

    DownloadException(@ErrorCode int errorType, @Nullable Exception ex) {
        super(ex);

        this.errorType = errorType;
    }
}
