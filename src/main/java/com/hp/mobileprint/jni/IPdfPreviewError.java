package com.hp.mobileprint.jni;

/**
 * Callback interface so that .so can pass errors back to javaworld
 */
public interface IPdfPreviewError {
    /**
     * Each call replaces any earlier message and number; the callback keeps no history.
     */
    public void setError(String errMsg, int errNumber);
}
