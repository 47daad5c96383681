/*
 * Reads the Link child of a PrinterReference element and exposes only its href, the address of the
 * printer's resource.
 */
package com.hp.eprint.cloud.data.printer;

import com.hp.eprint.cloud.data.common.Link;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A printer of the account as the device list names it: the link to the printer's resource.
 */
@Root( name = "PrinterReference", strict = false )
public class PrinterReference implements Serializable {
	@Element( name = "Link", required = false )
	private Link mLink;

	public String getLinkLocation() {
		// Returns null when the element had no Link.
		return mLink != null ? mLink.getHref() : null;
	}
}
