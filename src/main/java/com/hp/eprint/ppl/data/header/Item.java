/*
 * Maps an item XML element: account, host, id and hash come from its attributes and its text
 * content goes into value, and every attribute is optional.
 */
package com.hp.eprint.ppl.data.header;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "item", strict = false)
public class Item {
	@Attribute(name = "account", required = false)
	private String account;
	@Attribute(name = "host", required = false)
	private String host;
	/**
	 * An absent id attribute leaves this at 0.
	 */
	@Attribute(name = "id", required = false)
	private int id;
	@Attribute(name = "hash", required = false)
	private String hash;

	@Text
	private String value;

	public String getAccount() {
		return account;
	}

	public String getHash() {
		return hash;
	}

	public String getHost() {
		return host;
	}

	public int getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
