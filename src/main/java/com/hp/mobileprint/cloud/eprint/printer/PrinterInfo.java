package com.hp.mobileprint.cloud.eprint.printer;

import org.w3c.dom.Element;

/**
 * What the cloud print service knows of one printer: its own document and the processing
 * elements it supports, read by fetch().
 */
public interface PrinterInfo {

    /** Reads the printer's information; getError() tells whether that worked. */
    void fetch();

    /** Null when the information was read, otherwise an error code. */
    String getError();

    /** The printer's PrinterSupportedProcessingElements, or null. */
    Element getCapabilities();

    /** The printer's own document element, or null. */
    Element getPrinterData();
}
