package com.hp.eprint.ppl.response;

/**
 * Status of User Tag.
 * 
 */
public enum UserTagStatus {
	/** UserTag is valid and activated */
	VALID_ACTIVATED,
	/** UserTag is valid and not activated */
	VALID_NOT_ACTIVATED,
	/** UserTag is invalid */
	INVALID, 
	/** Unknown status */
	UNKNOWN
}
