/*
 * Lists the request methods a remote operation can be sent with.
 */
package com.hp.eprint.remote;

/** The HTTP method of an {@link OperationInfo}; each is sent by its name. */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
