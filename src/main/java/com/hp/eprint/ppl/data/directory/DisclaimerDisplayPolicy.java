/*
 * Chooses whether disclaimers show always or once; parse ignores case and falls back to ONCE.
 */
package com.hp.eprint.ppl.data.directory;

public enum DisclaimerDisplayPolicy {
	ALWAYS,
	ONCE;
	
	public static DisclaimerDisplayPolicy parse(String text) {
		for (DisclaimerDisplayPolicy policy : DisclaimerDisplayPolicy.values()) {
			if (policy.name().equalsIgnoreCase(text)) {
				return policy;
			}
		}
		return ONCE;
	}
}
