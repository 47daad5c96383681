/*
 * Checked exception for image handling failures, with a message and an optional cause.
 */
package com.hp.eprint.utils;

public class ImageException extends Exception {

    public ImageException(String detailMessage) {
        super(detailMessage);
    }

    public ImageException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
