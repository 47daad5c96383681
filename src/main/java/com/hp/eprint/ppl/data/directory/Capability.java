/*
 * Holds one capability element of directory XML as read by Simple XML, keeping its type attribute
 * and its text as strings.
 */
package com.hp.eprint.ppl.data.directory;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A directory capability: its type and its value, e.g. "JobMaximumFiles" and "10".
 */
@Root(name = "capability", strict = false)
public class Capability implements Serializable {

	@Attribute(required = false)
	private String type;

	/**
	 * The value stays a string for callers to parse, and it is null when the element has no text.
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
