/*
 * Holds the header element of a response: optional general and status elements, the raw querytime
 * attribute and a required version attribute. Simple XML fills these fields when it parses the
 * enclosing response.
 */
package com.hp.eprint.ppl.data;

import com.hp.eprint.ppl.data.header.General;
import com.hp.eprint.ppl.data.header.Status;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="header", strict = false)
public class Header {
	
	@Element(required=false)
	private General general;
	
	@Attribute(name="querytime", required=false)
	private String queryTime;
	
	@Element(required=false)
	private Status status;
	
	/**
	 * Not marked optional, so a header element without a version attribute fails to parse.
	 */
	@Attribute
	private String version;
	
	public Header () {}

	public General getGeneral() {
		return general;
	}

	public String getQueryTime() {
		return queryTime;
	}

	public Status getStatus() {
		return status;
	}

	public String getVersion() {
		return version;
	}

}
