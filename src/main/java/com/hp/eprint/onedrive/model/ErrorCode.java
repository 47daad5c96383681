package com.hp.eprint.onedrive.model;

import android.support.annotation.NonNull;

/**
 * Maps HTTP status codes from the drive service to named errors with readable messages, and
 * fromCode resolves a code by a linear scan. Several server-side codes share the same message.
 */
public enum ErrorCode {

    OK(200, "Success"),
    FILE_FOUND(302, "File found"),
    BAD_REQUEST(400, "Bad request"),
    UNAUTHORIZED(401, "Authentication information is either missing or invalid"),
    FORBIDDEN(403, "Access denied to the requested file"),
    NOT_FOUND(404, "Not found"),
    NO_LONGER_AVAILABLE(410, "The requested file is no longer avaliable on the server"),
    TOO_MANY_REQUESTS(429, "Server is temporary unavailable"),
    INTERNAL_SERVER_ERROR(500, "Server is temporary unavailable"),
    SERVICE_UNAVAILABLE(503, "Server is temporary unavailable"),
    BANDWIDTH_EXCEEDED(509, "Server is temporary unavailable"),
    UNKNOWN_ERROR(520, "Unknown Error");

    private final String message;
    private int code;

    ErrorCode(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    @NonNull
    public static ErrorCode fromCode(final int code) {
        // The codes are unique, so at most one constant matches. Any unlisted code, such as 502 or
        // 0, falls back to UNKNOWN_ERROR, so the result is never null.
        for (final ErrorCode c : ErrorCode.values()) {
            if (c.getCode() == code) {
                return c;
            }
        }
        return UNKNOWN_ERROR;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}
