/*
 * Keeps the body as the bytes received, with no parsing into a type.
 */
package com.hp.eprint.remote;

/** A remote operation's status code and raw body bytes. */
public class StreamResponse extends OperationResponse<byte[]> {

    public StreamResponse(int code, byte[] envelope) {
        super(code, envelope);
    }
}
