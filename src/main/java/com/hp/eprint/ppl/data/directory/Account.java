/*
 * Holds an account element of directory XML as read by Simple XML: its type attribute and the
 * element's text.
 */
package com.hp.eprint.ppl.data.directory;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * An account a directory takes: its type and the text that names it.
 */
@Root(name = "account", strict = false)
public class Account implements Serializable {

	/**
	 * Both fields stay null when absent, since neither part is required and strict = false ignores
	 * anything unmapped.
	 */
	@Attribute(required = false)
	private String type;

	@Text(required = false)
	private String content;

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
