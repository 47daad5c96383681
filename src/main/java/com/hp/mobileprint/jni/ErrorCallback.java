package com.hp.mobileprint.jni;

/**
 * Callback interface for the native code to report
 * errors to the java layer.
 */
public interface ErrorCallback {
    /**
     * Each call reports one error. ErrorHolder keeps only the latest one.
     */
    void onError(String message, int errorCode);
}
