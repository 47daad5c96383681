/*
 * Request for the fixed path /devices/printers; PrinterService.getPrinters sends it and reads the
 * reply as Devices.
 */
package com.hp.eprint.cloud.service.printers;

import com.hp.eprint.client.Request;

/**
 * A request to obtain the list of printers associated with an account.
 */
public class PrinterListRequest extends Request {
    @Override
    public String getPath() {
        return "/devices/printers";
    }
}
