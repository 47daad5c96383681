/*
 * Checked exception thrown when a storage directory cannot be used or created, carrying a message
 * and an optional cause.
 */
package com.hp.mobileprint.common;

public class StorageException extends Exception {
    public StorageException(String msg) {
        super(msg);
    }

    public StorageException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
