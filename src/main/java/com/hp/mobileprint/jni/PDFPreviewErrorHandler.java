/*
 * Keeps only the most recent error passed to setError, replacing any earlier one; clearAllErrors
 * restores the starting state of a null message and number zero.
 */
package com.hp.mobileprint.jni;

/**
 * Class to receive any errors from the JNI
 */
public class PDFPreviewErrorHandler implements IPdfPreviewError {
    private String _errMsg = null;
    private int _errNum = 0;

    public String getLastError() {
        return _errMsg;
    }

    public int getLastErrorNumber() {
        return _errNum;
    }

    public void clearAllErrors() {
        _errMsg = null;
        _errNum = 0;
    }

    @Override
    public void setError(String errMsg, int errNum) {
        _errMsg = errMsg;
        _errNum = errNum;
    }

}
