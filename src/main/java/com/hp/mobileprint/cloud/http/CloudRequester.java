/*
 * Declares authenticated PUT, GET and POST operations that each return a CloudResponse, along with
 * shared status codes, header names and a timeout.
 */
package com.hp.mobileprint.cloud.http;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;

import java.io.IOException;
import java.io.InputStream;

public interface CloudRequester {

    /**
     * Status codes the implementation checks; all except HTTP_BAD_REQUEST are retried by
     * HttpCloudRequester.
     */
    int HTTP_BAD_REQUEST = 400;
    int HTTP_NOT_FOUND = 404;
    int HTTP_REQUEST_TIMEOUT = 408;
    int HTTP_CONFLICT = 409;
    int HTTP_INTERNAL_ERROR = 500;
    int HTTP_BAD_GATEWAY = 502;
    int HTTP_UNAVAILABLE = 503;
    int HTTP_GATEWAY_TIMEOUT = 504;

    String AUTHORIZATION_HEADER = "Authorization";
    String ACCEPT_HEADER = "Accept";
    String CONTENT_TYPE_HEADER = "Content-Type";
    String CONTENT_LENGTH_HEADER = "Content-Length";

    /**
     * Applied in milliseconds to both the connect timeout and the read timeout of each connection.
     */
    int TIMEOUT_MILLIS = 20000;

    CloudResponse put(final AuthSession authSession, final String url, final InputStream content, final long contentLength) throws IOException;
    CloudResponse get(final AuthSession authSession, final String url, final String type) throws IOException;
    CloudResponse post(final AuthSession authSession, final String url, final String body, final String type) throws IOException;
}
