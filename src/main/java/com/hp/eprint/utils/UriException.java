/*
 * Checked exception for URI handling failures, carrying a message and optionally the underlying
 * cause.
 */
package com.hp.eprint.utils;

public class UriException extends Exception {

    public UriException(String detailedMessage) {
        super(detailedMessage);
    }

    public UriException(String detailedMessage, Throwable throwable) {
        super(detailedMessage, throwable);
    }

}
