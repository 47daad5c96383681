/*
 * Checked exception that always carries a message together with the underlying cause of the read
 * or decode failure.
 */
package com.hp.android.print;

/**
 * The content to print could not be read or decoded.
 */
public class PrintException extends Exception {

	private static final long serialVersionUID = 1L;

	public PrintException(String message, Throwable cause) {
		super(message, cause);
	}
}
