/*
 * Binds a PrinterStatus XML element through Simple XML and exposes the href of its optional Link
 * child as the status location.
 */
package com.hp.eprint.cloud.data.printer;

import com.hp.eprint.cloud.data.common.Link;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Where a cloud printer's status can be read.
 */
@Root( name = "PrinterStatus", strict = false )
public class PrinterStatus implements Serializable {
	@Element( name = "Link", required = false )
	private Link mLink;

	/**
	 * Returns null when the XML had no Link element, since mLink then stays unset.
	 */
	public String getLinkLocation() {
		return mLink != null ? mLink.getHref() : null;
	}
}
