/*
 * Request for a single printer's resource. The id is taken once from the printer Uri at
 * construction and placed between /devices/printers/ and a trailing slash.
 */
package com.hp.eprint.cloud.service.printers;

import android.net.Uri;

import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.client.Request;

/**
 * A request that returns a single printer.
 */
public class PrinterRequest extends Request {
    private String printerId;

    public PrinterRequest(Uri printerUri) {
        this.printerId = CloudPrinter.getId(printerUri);
    }

    @Override
    public String getPath() {
        return "/devices/printers/" + printerId + "/";
    }
}
