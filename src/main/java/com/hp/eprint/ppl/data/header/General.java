/*
 * Holds the optional info and secure children of a general XML element as read by Simple XML;
 * unknown children are ignored, and a missing child makes its getter return null.
 */
package com.hp.eprint.ppl.data.header;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "general", strict = false)
public class General {
	@Element(name = "info", required = false)
	private Info info;
	@Element(name = "secure", required = false)
	private Secure secure;

	// *******************************************************************************
	// Methods
	// *******************************************************************************
	public Info getInfo() {
		return info;
	}

	public Secure getSecure() {
		return secure;
	}
}
