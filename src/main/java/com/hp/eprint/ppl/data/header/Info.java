/*
 * Maps an info XML element to its data, display and type values, and getInfoType turns the raw
 * integer type into an InfoType constant.
 */
package com.hp.eprint.ppl.data.header;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "info", strict = false)
public class Info {
	@Element(name = "data", required = false)
	private String data;
	@Element(name = "display", required = false)
	private String display;
	/**
	 * A missing type element leaves this at 0. No InfoType constant uses 0, so getInfoType then
	 * gives UNKNOWN.
	 */
	@Element(name = "type", required = false)
	private int type;

	// *******************************************************************************
	// Methods
	// *******************************************************************************
	public String getData() {
		return data;
	}

	public String getDisplay() {
		return display;
	}

	public InfoType getInfoType() {
		return InfoType.fromCode(type);
	}

	public int getType() {
		return type;
	}
}
