package com.hp.eprint.ppl.response;

/**
 * Activation status of UserTag
 */
public enum UserTagActivationStatus {
	/** User Tag successfully activated */
	SUCCESSFULLY_ACTIVATED,
	/** User Tag is already activated for same target account */
	ALREADY_ACTIVATED,
	/** UserTag is not activated and ready for activation */
	READY_FOR_ACTIVATION,
	/** Invalid user tag */
	INVALID_USERTAG,
	/** User Tag is already activated for different target account */
	DIFFERENT_TARGET_ACCOUNT, 
	/** Unknown status */
	UNKNOWN
}
