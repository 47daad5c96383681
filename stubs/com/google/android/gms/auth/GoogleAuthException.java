/*
 * Part of the sign-in stand-in (see GoogleAuthUtil): the error Google Play services' sign-in reports when
 * it can't hand out a token.
 */
package com.google.android.gms.auth;

/**
 * Takes only a message.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
