/*
 * Checked exception that carries only a message string.
 */
package com.hp.android.print.nfc;

public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1;

    public ConnectionException(String string) {
        super(string);
    }
}
