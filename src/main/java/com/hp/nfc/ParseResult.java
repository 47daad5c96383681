/*
 * An immutable pair of a tag parse status and its message, which NfcTagReader fills only for
 * SUCCESS; for NO_MESSAGE and INVALID_MESSAGE getParsed returns null.
 */
package com.hp.nfc;

import com.hp.handover.NfcMessage;

/**
 * The outcome of reading an NFC tag: a status and, on success, the parsed handover message.
 */
public class ParseResult {
    private final ParseStatus status;
    private final NfcMessage parsed;

    public ParseResult(ParseStatus status, NfcMessage parsed) {
        this.status = status;
        this.parsed = parsed;
    }

    public ParseStatus getStatus() {
        return status;
    }

    public NfcMessage getParsed() {
        return parsed;
    }
}
