/*
 * Fetches printers from the cloud account using the inherited connector and authentication
 * headers. getPrinterByEmail and getPrinters are the entry points. Each first checks canConnect,
 * sends a lookup request, and passes every returned link location to loadPrinter. loadPrinter
 * fetches the printer resource and, when asked, calls attachCapabilities to fetch its capabilities
 * and set them on it. All calls are synchronous, and IO failures are logged and turned into null
 * or an empty list rather than thrown.
 */
package com.hp.eprint.cloud.api;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.cloud.data.printer.CloudPrinterCapabilities;
import com.hp.eprint.cloud.data.printer.Devices;
import com.hp.eprint.cloud.data.printer.PrinterReference;
import com.hp.eprint.cloud.data.printer.Printers;
import com.hp.eprint.cloud.service.printers.PrinterByEmailRequest;
import com.hp.eprint.cloud.service.printers.PrinterListRequest;
import com.hp.eprint.cloud.service.resources.ResourceFetchRequest;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.HttpConnector;
import com.hp.eprint.client.Response2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the ability to fetch printers in the user's account.
 *
 */
public class PrinterService extends AuthenticatedClient {

    private static final String logTag = PrinterService.class.getName();

    public PrinterService(AuthAccount account) {
        super(account);
    }

    public PrinterService(AuthAccount account, HttpConnector connector) {
        super(account, connector);
    }

    /**
     * Returns the printer specified in the given link. If no printer is a
     * associated with given link or the link is invalid, a null object is returned.
     *
     * @param linkLocation location of the printer resource
     * @param includeCapabilities whether the printer's capabilities must be loaded as well
     * @return returns a printer object
     */
    private CloudPrinter loadPrinter(String linkLocation, boolean includeCapabilities) {
        // Stays null when the network check fails, the fetch throws, or the response has no body,
        // so callers must handle null.
        CloudPrinter printer = null;
        if (isNetworkAvailable()) {
            Response2<CloudPrinter> resp = null;
            try {
                resp = connector
                        .executeAs(new ResourceFetchRequest(linkLocation), getHeaders(), CloudPrinter.class);
            } catch (IOException e) {
                Logger.warning(logTag, "IO Exception :: " + e.getMessage());
            }

            if (resp != null && resp.getBody() != null) {
                printer = resp.getBody();

                // When capabilities are required, failing to fetch them discards the whole
                // printer, so a caller that asked for capabilities never gets a printer without
                // them.
                if (includeCapabilities) {
                    boolean result = attachCapabilities(printer);
                    printer = (false == result) ? null : printer;
                }
            }
        }
        return printer;
    }

    /**
     * Retrieve capabilities from the cloud and attaches it to the {@link CloudPrinter} object.
     *
     * @param cloudPrinter to attach the capabilities to
     * @return true if the capability has been attached to the CloudPrinter object.
     * False otherwise
     */
    private boolean attachCapabilities(CloudPrinter cloudPrinter) {
        // Stays false when the network check fails. The capabilities URI is read from the printer
        // just fetched, so the printer must already hold it.
        boolean result = false;

        if (isNetworkAvailable()) {

            Response2<CloudPrinterCapabilities> resp = null;
            try {
                resp = connector
                        .executeAs(new ResourceFetchRequest(cloudPrinter.getCapabilitiesUri()),
                           getHeaders(), CloudPrinterCapabilities.class);
            } catch (IOException e) {
                Logger.warning(logTag, "IO Exception :: " + e.getMessage());
            }

            if (resp != null && resp.getBody() != null) {
                // Sets the capabilities on the passed printer itself; loadPrinter relies on this
                // because it returns that same object.
                cloudPrinter.setPrinterCapabilities(resp.getBody());
                result = true;
            } else {
                Logger.error(logTag,
                             "For some reason it was not possible to retrieve the " +
                                     "printer's capabilities. Not returning the printer");
            }
        }

        return result;
    }

    /**
     * Returns the cloud printer that matches to the given email ID, null otherwise
     *
     * @param emailId email address of the printer
     * @return A CloudPrinter object or null
     */
    public CloudPrinter getPrinterByEmail(String emailId) {
        // Only the first printer reference in the reply is used. It is loaded with capabilities
        // required, so a capabilities failure also yields null here.
        if (canConnect()) {
            Response2<Printers> resp = null;
            try {
                resp = connector.executeAs(new PrinterByEmailRequest(emailId), getHeaders(),
                                              Printers.class);
            } catch (IOException e) {
                Logger.warning(logTag, "IO Exception :: " + e.getMessage());
            }

            if (resp != null && resp.getBody() != null &&
                    resp.getBody().getPrinterReference() != null) {

                return loadPrinter(resp.getBody().getPrinterReference().getLinkLocation(), true);
            }

            // Reached both when the request threw an IOException and when the reply had no body or
            // no printer reference.
            Logger.info(logTag,
                        "Some error occurred on the Cloud side. Probably the email address was not " +
                                "recognized as of a existing printer or the user has no access to " +
                                "that printer (in both cases the Cloud returns the exact same " +
                                "error code)");
            return null;
        } else {
            Logger.info(logTag, "Returning a null printer since the user is not connected or " +
                    "activated");
            return null;
        }
    }

    /**
     * Fetches the printers of the user's account from the cloud.
     *
     * @param includeCapabilities whether only printers whose capabilities could be loaded are returned
     * @return the list of printers available on the cloud, empty array list otherwise
     */
    public List<CloudPrinter> getPrinters(boolean includeCapabilities) {
        // Returned on every path, so callers get an empty list rather than null on failure.
        List<CloudPrinter> printers = new ArrayList<>();

        // synchronously execute
        if (!canConnect()) {
            Logger.info(logTag,
                        "Returning no printers. The user is not connected or activated");
        } else {
            Response2<Devices> resp = null;
            try {
                resp = connector.executeAs(new PrinterListRequest(), getHeaders(),
                                              Devices.class);
            } catch (IOException e) {
                Logger.warning(logTag, "IO Exception :: " + e.getMessage());
            }

            if (resp != null && resp.getBody() != null) {
                // Each reference costs its own fetch, plus a capabilities fetch when requested.
                // For example, 3 references with capabilities take up to 1 + 2×3 = 7 requests.
                // Printers that fail to load are skipped instead of failing the whole list.
                for (PrinterReference ref : resp.getBody().getPrinterReferences()) {
                    CloudPrinter cp = loadPrinter(ref.getLinkLocation(),
                                                  includeCapabilities);
                    if (cp != null) {
                        printers.add(cp);
                    }
                }
                Logger.info(logTag, "Returning " + printers.size() + " printers");
            } else {
                Logger.info(logTag, "Returning " + printers.size() + " printers");
            }
        }

        return printers;
    }
}
