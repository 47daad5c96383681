/*
 * Parses a printer status XML through XmlPrinterStatus and exposes its printer reasons under a
 * state-reasons name.
 */
package com.hp.mobileprint.cloud.eprint.device;

import com.hp.mobileprint.cloud.eprint.printer.XmlPrinterStatus;

import java.io.IOException;
import java.io.InputStream;

/**
 * A cloud printer's status document, as the status thread reads it.
 */
public class CloudPrinterStatus extends XmlPrinterStatus {

    public CloudPrinterStatus(InputStream statusXml) throws IOException {
        super(statusXml);
    }

    public String[] getPrinterStateReasons() {
        return getPrinterReasons();
    }
}
