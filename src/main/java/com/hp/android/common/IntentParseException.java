package com.hp.android.common;

/**
 * The print intent names no content that can be printed.
 */
public class IntentParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public IntentParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
