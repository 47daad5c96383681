/*
 * Checked exception that carries only a message string and adds no other state.
 */
package com.hp.mobileprint.jni;

public class ConnectionException extends Exception {
    public ConnectionException(final String inMessage) {
        super(inMessage);
    }
}
