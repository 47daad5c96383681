/*
 * Looks up a printer by email in three steps: a GET to the printers URL with the email gives a
 * reference, its Link href gives the printer document, and that document's processing-elements
 * Link gives the capabilities. fetch records the outcome in error, printerData and capabilities,
 * which the getters then return. A 4xx reply or a missing element along the way means not found; a
 * 5xx reply or I/O failure means a communication error.
 */
package com.hp.mobileprint.cloud.eprint.printer;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.http.CloudConstants;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.cloud.http.CloudResponse;
import com.hp.mobileprint.cloud.http.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;

/**
 * A cloud printer looked up by its email address: the printer reference the service gives for the
 * address, the printer's document it links to, and the processing elements that document links
 * to.
 */
public class CloudPrinterInfo implements PrinterInfo {

    public static final String ERROR_NOT_FOUND = "printer-not-found-error";
    public static final String ERROR_COMMUNICATION = "cloud-communication-error";

    private final CloudRequester requester;
    private final AuthSession session;
    private final String email;
    private String error;
    private Element printerData;
    private Element capabilities;

    public CloudPrinterInfo(CloudRequester requester, AuthSession session, String email) {
        this.requester = requester;
        this.session = session;
        this.email = email;
    }

    @Override
    public void fetch() {
        // Only error is reset. printerData and capabilities keep values from an earlier successful
        // fetch if this one fails.
        error = null;
        try {
            Element reference = get(CloudConstants.PRINTERS_URL + "?emailid=" + email);
            Element link = reference == null ? null : XmlUtils.findElement(reference, "Link");
            // The href is joined to BASE_URL, so it is expected to be a path relative to the
            // service root.
            Element printer = link == null ? null : get(CloudConstants.BASE_URL + link.getAttribute("href"));
            // The printer is missing if there is no reference, no Link in it, a 4xx reply, or an
            // unparsable document.
            if (printer == null) {
                error = ERROR_NOT_FOUND;
                return;
            }
            printerData = printer;
            Element supported = XmlUtils.findElement(printer, "PrinterSupportedProcessingElements");
            Element capsLink = supported == null ? null : XmlUtils.findElement(supported, "Link");
            // Without a Link the capabilities element is used inline. Without it entirely,
            // capabilities becomes null while printerData is still set.
            capabilities = capsLink == null ? supported : get(CloudConstants.BASE_URL + capsLink.getAttribute("href"));
        } catch (IOException e) {
            error = ERROR_COMMUNICATION;
        }
    }

    /** The document element of a 2xx reply, or null for a 4xx reply. */
    private Element get(String url) throws IOException {
        CloudResponse response = requester.get(session, url, null);
        try {
            int status = response.getStatusCode();
            // Server errors become IOException, which fetch reports as ERROR_COMMUNICATION; client
            // errors return null and are reported as ERROR_NOT_FOUND.
            if (status >= 500) {
                throw new IOException(response.getMessage());
            }
            if (status >= 400) {
                return null;
            }
            Document doc = XmlUtils.parseDocument(response.getStream());
            return doc == null ? null : doc.getDocumentElement();
        } finally {
            // The response is closed on every path, including a thrown IOException.
            response.close();
        }
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public Element getCapabilities() {
        return capabilities;
    }

    @Override
    public Element getPrinterData() {
        return printerData;
    }
}
