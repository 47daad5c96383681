/*
 * Declares fetching an XmlPrinterStatus, which can fail with IOException, and setting an email
 * string.
 */
package com.hp.mobileprint.cloud.eprint.status;

import com.hp.mobileprint.cloud.eprint.printer.XmlPrinterStatus;

import java.io.IOException;

public interface PrinterStatusSource {

    XmlPrinterStatus getStatus() throws IOException;

    void setEmail(String email);
}
