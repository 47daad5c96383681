package com.hp.ttstarlib.nfc;

/**
 * Replies when the Android Tag is parsed. Errors indicate various ways for the parse to fail.
 * SUCCESS indicates that a Handover Select was parsed from the message.
 *
 */
public enum ParseResult {
    /**
     * Only SUCCESS guarantees a non-null handover select.
     */
    SUCCESS,
    FAIL_NO_MESSAGE,
    FAIL_CORRUPTED_TAG,
    /**
     * Returned for NDEF_DISCOVERED intents, which are never parsed.
     */
    FAIL_NDEF_DISCOVERED,
    FAIL_UNKNOWN

}
