package com.hp.eprint.ppl.data.header;

import android.util.SparseArray;

/**
 * Lists the status codes a response can carry, from OK at 0 through AUTHENTICATION_RESET at 14,
 * and turns a received integer into a constant through a lookup built once at class load. Any code
 * it does not list maps to UNKNOWN, so fromCode never returns null.
 */
public enum StatusCode {
	// ***********************************************************************
	// *** Values
	// ***********************************************************************
	OK(0), USER_NOT_AUTHORIZED(1), TARGET_UNAVAILABLE(2), SERVER_ERROR(3), SERVER_SUSPENDED(
			4), SERVER_DISCONTINUED(5), SERVER_TIMEOUT(6), INVALID_REQUEST(7), REDIRECTION_REQUESTED(
			8), SERVICE_RESET(9), USERTAG_NOT_ACTIVATED(10), APPID_NOT_AUTHORIZED(11), OPERATION_NOT_ALLOWED(
			12), INCORRECT_PASSWORD(13), AUTHENTICATION_RESET(14), UNKNOWN(-1);

	// ***********************************************************************
	// *** Constants
	// ***********************************************************************
	private static final SparseArray<StatusCode> valuesByCode = new SparseArray<StatusCode>();

	// ***********************************************************************
	// *** Class methods
	// ***********************************************************************
	static {
		// valuesByCode is declared above this block, so it is set before this loop fills it, and
		// the loop registers every constant, UNKNOWN included.
		for (StatusCode statusCode : StatusCode.values()) {
			valuesByCode.put(statusCode.code, statusCode);
		}
	}

	public static StatusCode fromCode(int code) {
		StatusCode statusCode = valuesByCode.get(code);

		// For example, 8 gives REDIRECTION_REQUESTED, while 15 is not registered and gives
		// UNKNOWN.
		return statusCode != null ? statusCode : UNKNOWN;
	}

	// ***********************************************************************
	// *** Properties
	// ***********************************************************************
	private final int code;

	// ***********************************************************************
	// *** Constructor
	// ***********************************************************************
	private StatusCode(int code) {
		this.code = code;
	}

	// ***********************************************************************
	// *** Getter/Setter
	// ***********************************************************************
	public int getCode() {
		return code;
	}
}
