/*
 * Other children are ignored, and a missing PrinterReference leaves getPrinterReference returning
 * null, which means no printer matched.
 */
package com.hp.eprint.cloud.data.printer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The answer to a printer lookup by email address: a reference to the printer, or none.
 */
@Root( name = "Printers", strict = false )
public class Printers {
	@Element( name = "PrinterReference", required = false )
	private PrinterReference mPrinterReference;

	public PrinterReference getPrinterReference() {
		return mPrinterReference;
	}
}
