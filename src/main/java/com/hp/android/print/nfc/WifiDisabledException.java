/*
 * Checked exception that carries only a detail message.
 */
package com.hp.android.print.nfc;

public class WifiDisabledException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public WifiDisabledException(String detailMessage) {
	    super(detailMessage);
	}
	
}
