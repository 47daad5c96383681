/*
 * The three outcomes NfcTagReader.parseNdefIntent reports, to be checked before the parsed message
 * is read.
 */
package com.hp.nfc;

/**
 * How reading an NFC tag's message went.
 */
public enum ParseStatus {
    SUCCESS,
    /**
     * The intent carried no NDEF message.
     */
    NO_MESSAGE,
    /**
     * The message is no handover message this app reads.
     */
    INVALID_MESSAGE
}
