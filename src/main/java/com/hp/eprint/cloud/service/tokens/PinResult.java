/*
 * Outcome of a PIN check, given as one of four fixed values.
 */
package com.hp.eprint.cloud.service.tokens;

/**
 * Represents the result of validating a PIN.
 */
public enum PinResult {
    OK,
    INVALID_PIN,
    EXPIRED_PIN,
    UNKNOWN
}
