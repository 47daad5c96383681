/*
 * Checked exception that carries a detail message and, through its second constructor, an
 * underlying cause.
 */
package com.hp.android.exception;

public class ServiceException extends Exception {

    public ServiceException(String detailMessage) {
        super(detailMessage);
    }

    public ServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage,throwable);
    }

}
