/*
 * Holds the link element of a job reply as read by Simple XML: a type attribute and the element's
 * text.
 */
package com.hp.eprint.ppl.data.job;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The link element of a job reply: an optional type and its text.
 */
@Root(name = "link", strict = false)
public class Link implements Serializable {

	@Attribute(required = false)
	private String type;

	/**
	 * Both fields are null when the attribute or the text is missing, since neither is required.
	 */
	@Text(required = false)
	private String content;

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
