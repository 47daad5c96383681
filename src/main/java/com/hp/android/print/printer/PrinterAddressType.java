/*
 * Kinds of printer address: none, an email address or an IP address.
 */
package com.hp.android.print.printer;

public enum PrinterAddressType {
	NONE,
	EMAIL,
	IP_ADDRESS,
	; 
}
