/*
 * Builds the printer lookup path by appending the email address as the emailid query value after
 * /devices/printers/?emailid=.
 */
package com.hp.eprint.cloud.service.printers;

import com.hp.eprint.client.Request;

/**
 * Request to obtain a printer given its email address.
 *
 */
public class PrinterByEmailRequest extends Request {
    private String email;

    public PrinterByEmailRequest(String email) {
        this.email = email;
    }

    @Override
    public String getPath() {
        return "/devices/printers/" + "?emailid=" + email ;
    }
}
