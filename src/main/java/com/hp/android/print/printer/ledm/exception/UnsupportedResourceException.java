/*
 * Checked exception for a resource that the printer does not list.
 */
package com.hp.android.print.printer.ledm.exception;

public class UnsupportedResourceException extends Exception {
    public UnsupportedResourceException(String message) {
        super(message);
    }
}
