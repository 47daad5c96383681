/*
 * Holds the secure element of a response header as read by Simple XML: a type attribute and the
 * element's text value.
 */
package com.hp.eprint.ppl.data.header;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The "secure" element of a response header: the scheme of the connection and its value.
 */
@Root(name = "secure", strict = false)
public class Secure {

	/**
	 * Both fields are null when the attribute or the text is missing from the reply.
	 */
	@Attribute(required = false)
	private String type;

	@Text(required = false)
	private String value;

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
