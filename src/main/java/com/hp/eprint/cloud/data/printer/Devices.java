/*
 * XML-mapped holder for the printer references listed under a Printers element; the getter returns
 * null when that element was absent.
 */
package com.hp.eprint.cloud.data.printer;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root( strict = false )
public class Devices {
	@ElementList( name = "Printers", required = false )
	private List<PrinterReference> mPrinterReferences;

	public List<PrinterReference> getPrinterReferences() {
		return mPrinterReferences;
	}
}
