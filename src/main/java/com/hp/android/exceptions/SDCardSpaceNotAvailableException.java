/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.hp.android.exceptions;

/**
 * Thrown when the external storage has no room left for a file being written.
 */
public class SDCardSpaceNotAvailableException extends Exception {

	/**
	 * Fixed version id for serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	public SDCardSpaceNotAvailableException(String message) {
		super(message);
	}
}
