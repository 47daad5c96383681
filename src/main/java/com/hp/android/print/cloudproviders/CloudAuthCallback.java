/*
 * Receives the result of an authentication attempt: the signed-in account on success, or the cause
 * on failure.
 */
package com.hp.android.print.cloudproviders;

public interface CloudAuthCallback {
    void onAuthSuccess(CloudAccount authResponse);
    void onAuthError(Throwable error);
}
