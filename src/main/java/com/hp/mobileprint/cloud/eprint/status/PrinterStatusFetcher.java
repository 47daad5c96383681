/*
 * Fetches a printer's status from the cloud service through an authenticated CloudRequester. The
 * printer id is resolved lazily on the first getStatus call: a printers query by email returns a
 * PrinterReference link, and the linked printer document supplies the PrinterId, which is cached
 * in a field. Because the lookup uses the email, setEmail must be called before that first lookup.
 * Later calls go straight to the printer's status URL and parse the response into an
 * XmlPrinterStatus.
 */
package com.hp.mobileprint.cloud.eprint.status;

import android.util.Log;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.eprint.printer.XmlPrinterStatus;
import com.hp.mobileprint.cloud.http.CloudConstants;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.cloud.http.CloudResponse;
import com.hp.mobileprint.cloud.http.XmlUtils;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PrinterStatusFetcher implements PrinterStatusSource {

    private static final String TAG = PrinterStatusFetcher.class.getSimpleName();
    private final AuthSession account;
    private final CloudRequester httpClient;
    /**
     * Cached printer id; null means it is not yet resolved or the last lookup failed, so the next
     * getStatus call tries again.
     */
    private String printerId;
    private String email;

    public PrinterStatusFetcher(CloudRequester httpClient, AuthSession account) {
        this.account = account;
        this.httpClient = httpClient;
        this.printerId = null;
    }

    /**
     * Appends the email, exactly as given, as the emailid query parameter of the printers URL.
     */
    private CloudResponse queryPrinterReference(String email) throws IOException {
        String url = CloudConstants.PRINTERS_URL + "?" + "emailid" + "=" + email;
        return this.httpClient.get(this.account, url, null);
    }

    /**
     * Resolves the id in two steps: the email query, then a GET on the PrinterReference Link href
     * appended to BASE_URL. Any IOException, including one raised for a status code of 400 or
     * more, is logged and results in null. A missing PrinterId element results in an empty string,
     * which getStatus caches and does not look up again.
     */
    private String lookupPrinterId() {
        try {
            CloudResponse res = this.queryPrinterReference(this.email);
            if(res.getStatusCode() >= 400) {
                String message = res.getMessage();
                res.close();
                throw new IOException(message);
            }
            Document xml = XmlUtils.parseDocument(res.getStream());
            if(xml != null) {
                Element printerRefEl = XmlUtils.findElement(xml.getDocumentElement(), "PrinterReference");
                Log.d(TAG, "# -------------");

                Element linkEl = XmlUtils.findElement(printerRefEl, "Link");
                if(linkEl != null) {
                    String href = linkEl.getAttribute("href");
                    CloudResponse printerResponse = this.httpClient.get(this.account, CloudConstants.BASE_URL + href, null);
                    if(printerResponse.getStatusCode() >= 400) {
                        throw new IOException(printerResponse.getMessage());
                    }

                    Document printerDoc = XmlUtils.parseDocument(printerResponse.getStream());
                    printerResponse.close();
                    if(printerDoc != null) {
                        Element printerRoot = printerDoc.getDocumentElement();
                        Element emailAddressEl = XmlUtils.findElement(printerRoot, "EmailAddress");
                        // The email address is read only for logging.
                        String emailAddress = "";
                        if(emailAddressEl != null) {
                            emailAddress = emailAddressEl.getFirstChild().getNodeValue();
                        }

                        Log.d(TAG, "EmailAddress: " + emailAddress);
                        Element printerIdEl = XmlUtils.findElement(printerRoot, "PrinterId");
                        String printerId = "";
                        if(printerIdEl != null) {
                            printerId = printerIdEl.getFirstChild().getNodeValue();
                        }

                        Log.d(TAG, "PrinterId: " + printerId);
                        return printerId;
                    }

                    Log.w(TAG, "Could not get printer info");
                }
            } else {
                Log.w(TAG, "Could not get printer info");
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not get printer info", e);
        }

        return null;
    }

    @Override
    public XmlPrinterStatus getStatus() throws IOException {
        XmlPrinterStatus xmlStatus = null;
        if(this.printerId == null) {
            this.printerId = this.lookupPrinterId();
        }

        if(this.printerId != null) {
            String statusUrl = "/devices/printers/" + this.printerId + "/status/";
            CloudResponse res = this.httpClient.get(this.account, CloudConstants.BASE_URL + statusUrl, null);
            if(res.getStatusCode() >= 400) {
                String message = res.getMessage();
                res.close();
                throw new IOException(message);
            }

            xmlStatus = new XmlPrinterStatus(res.getStream());
            res.close();
        }

        return xmlStatus;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }
}
