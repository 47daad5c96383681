/*
 * Four security states as plain constants, with no fields or behaviour.
 */
package com.hp.android.print.webbrowser;

public enum SecurityState {
    SECURITY_STATE_NOT_SECURE,
    SECURITY_STATE_SECURE,
    SECURITY_STATE_MIXED,
    SECURITY_STATE_BAD_CERTIFICATE
}
