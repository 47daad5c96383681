/*
 * Pairs a status code with the decoded body; both are fixed at construction, so a response never
 * changes after it is built.
 */
package com.hp.eprint.remote;

/**
 * The HTTP status code of a remote operation and its body read as T; the envelope is null when
 * there was no body or it could not be read.
 */
public class OperationResponse<T> {

    private final int mCode;
    private final T mEnvelope;

    public OperationResponse(int code, T envelope) {
        mCode = code;
        mEnvelope = envelope;
    }

    public int getCode() {
        return mCode;
    }

    public T getEnvelope() {
        return mEnvelope;
    }
}
