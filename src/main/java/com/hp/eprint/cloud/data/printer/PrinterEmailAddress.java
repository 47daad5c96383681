/*
 * Wraps the EmailAddress child element, itself a TextValue, which Simple XML fills when it reads
 * the document.
 */
package com.hp.eprint.cloud.data.printer;

import com.hp.eprint.cloud.data.common.TextValue;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The email address a cloud printer receives jobs at.
 */
@Root( name = "PrinterEmailAddress", strict = false )
public class PrinterEmailAddress implements Serializable {
	@Element( name = "EmailAddress", required = false )
	private TextValue mEmailAddress;

	/**
	 * Returns null when the element was absent.
	 */
	public TextValue getEmailAddress() {
		return mEmailAddress;
	}

	public void setEmailAddress( String emailAddress ) {
		// Each call replaces the wrapper with a new TextValue rather than changing the old one.
		mEmailAddress = new TextValue();
		mEmailAddress.setValue( emailAddress );
	}
}
