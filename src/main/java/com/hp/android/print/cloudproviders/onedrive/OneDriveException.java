/*
 * Checked exception that wraps an ErrorCode; the message comes from that code, and getErrorCode
 * exposes the number that OneDriveDataSource maps to file errors.
 */
package com.hp.android.print.cloudproviders.onedrive;

import com.hp.eprint.onedrive.model.ErrorCode;

/**
 * A OneDrive request answered with an error status.
 */
public class OneDriveException extends Exception {

    private final ErrorCode errorCode;

    public OneDriveException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    /**
     * @return the HTTP status of the failed request
     */
    public int getErrorCode() {
        return errorCode.getCode();
    }
}
