/*
 * Checked exception that carries only a detail message.
 */
package com.hp.android.print.nfc;

public class NetworkUnavailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetworkUnavailableException(String detailMessage) {
        super(detailMessage);
    }
    
}
