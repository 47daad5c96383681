package com.hp.mobileprint.jni;

/**
 * Implementation of the callback interface to get
 * error messages and codes from native code and
 * hold them so as to handle it in the java layer.
 */
public class ErrorHolder implements ErrorCallback {
    private String errorMessage = null;
    /**
     * A null message and code 0 mean nothing has been reported since creation or the last clear().
     */
    private int errorCode = 0;

    @Override
    public void onError(String message, int errorCode) {
        // Each report overwrites the previous one, so only the latest error is kept.
        this.errorMessage = message;
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Restores the same state as a newly created holder.
     */
    public void clear(){
        errorMessage = null;
        errorCode = 0;
    }
}
