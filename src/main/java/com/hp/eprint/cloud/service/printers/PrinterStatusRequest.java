/*
 * Request for a printer's status; for example, id abc gives /devices/printers/abc/status/, with
 * the trailing slash kept as part of the path.
 */
package com.hp.eprint.cloud.service.printers;

import com.hp.eprint.client.Request;

/**
 * A request to obtain the status of a printer.
 */
public class PrinterStatusRequest extends Request {
    private String printerId;

    public PrinterStatusRequest(String printerId) {
        this.printerId = printerId;
    }

    @Override
    public String getPath() {
        return "/devices/printers/" + printerId + "/status/"  ;
    }
}
