/*
 * Checked exception thrown when the discovery tree can't be obtained.
 */
package com.hp.android.print.printer.ledm.exception;

public class DiscoveryException extends Exception {
    public DiscoveryException(String detailMessage) {
        super(detailMessage);
    }
}
