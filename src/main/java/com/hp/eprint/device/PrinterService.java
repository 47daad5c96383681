/*
 * Talks to the ePrint directory over HTTP GET and turns its XML answers into Printer objects. Each
 * fetch method builds a path and goes through get(), which returns status and body as an
 * HttpResult without judging the status; callers check isError. The parse methods are static and
 * work on any body, so callers fetch first and then parse. The base address is read once, in the
 * constructor.
 */
package com.hp.eprint.device;

import android.content.Context;
import android.preference.PreferenceManager;

import com.hp.android.eprint.net.HttpResult;
import com.hp.android.print.R;
import com.hp.mobileprint.cloud.http.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the ePrint printer directory: looks printers up by host name or printer ID and
 * reads their details. The service address is the "eprint_service_url" setting.
 */
public class PrinterService {
    public static final String SERVICE_URL_KEY = "eprint_service_url";
    private static final int TIMEOUT_MS = 15000;

    private final String baseUrl;

    public PrinterService(Context context) {
        // The setting overrides the address built into the app's resources; an empty setting is
        // caught later, in get().
        this.baseUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SERVICE_URL_KEY, context.getString(R.string.eprint_service_url));
    }

    public HttpResult fetchPrinterInfo(String hostname) throws IOException {
        // The host name is form-encoded, so "my printer" is sent as "my+printer".
        return get("/printers?hostname=" + URLEncoder.encode(hostname, "UTF-8"));
    }

    /** The printers the account may print to. */
    public HttpResult fetchPrinters() throws IOException {
        return get("/printers");
    }

    public HttpResult fetchPrinterById(String printerId) throws IOException {
        return get("/printers/" + URLEncoder.encode(printerId, "UTF-8"));
    }

    /** Reads the email address of a printer the list gave without one. */
    public void fillDetails(Printer printer) throws IOException {
        // No request is sent when the email is already known or there is no ID to ask about.
        if (printer.email != null || printer.printerId == null) {
            return;
        }
        HttpResult result = fetchPrinterById(printer.printerId);
        // An error answer leaves the printer unchanged, while network failures still throw
        // IOException.
        if (!result.isError()) {
            Printer details = parsePrinter(result.getBody(), printer.discoveryInfo);
            if (details != null) {
                printer.email = details.email;
                // A serial number already present is kept and the answer only fills a missing one;
                // the email is taken as the answer gives it, even if null.
                if (printer.serialNumber == null) {
                    printer.serialNumber = details.serialNumber;
                }
            }
        }
    }

    /** Every Printer element of a directory answer; empty when the body holds none. */
    public static List<Printer> parsePrinters(String body) {
        List<Printer> printers = new ArrayList<Printer>();
        // A null body gives an empty list, and so does a null document from XmlUtils.
        Document doc = body == null ? null : XmlUtils.parseDocument(body);
        if (doc != null) {
            Element root = doc.getDocumentElement();
            // A single-printer answer may have Printer as its root, while a list nests Printer
            // elements under another root; both shapes are read.
            if ("Printer".equals(root.getNodeName())) {
                printers.add(toPrinter(root));
            } else {
                for (Element element : XmlUtils.findElements(root, "Printer")) {
                    printers.add(toPrinter(element));
                }
            }
        }
        return printers;
    }

    /** The first printer of a directory answer, with what discovery knew about it. */
    public static Printer parsePrinter(String body, PrinterInfo discoveryInfo) {
        List<Printer> printers = parsePrinters(body);
        // Never returns null. An answer without printers gives a bare Printer holding only
        // discoveryInfo, with every service field null.
        Printer printer = printers.isEmpty() ? new Printer() : printers.get(0);
        printer.discoveryInfo = discoveryInfo;
        return printer;
    }

    private static Printer toPrinter(Element element) {
        Printer printer = new Printer();
        printer.printerId = text(element, "PrinterID");
        printer.email = text(element, "EmailAddress");
        printer.serialNumber = text(element, "SerialNumber");
        printer.setModel(text(element, "PrinterMakeAndModel"));
        printer.setName(text(element, "Name"));
        return printer;
    }

    private static String text(Element parent, String tag) {
        Element element = XmlUtils.findElement(parent, tag);
        // A missing or empty element gives null, so absent fields stay null rather than empty
        // strings.
        if (element == null || element.getFirstChild() == null) {
            return null;
        }
        return element.getFirstChild().getNodeValue().trim();
    }

    private HttpResult get(String path) throws IOException {
        // No URL is built while the service address is unset, so that misconfiguration surfaces as
        // an IOException.
        if (baseUrl == null || baseUrl.length() == 0) {
            throw new IOException("ePrint service address is not set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which may be null and then gives a
            // null body; the status alone tells the failure.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResult(status, in == null ? null : readAll(in));
        } finally {
            // Disconnecting in finally frees the connection even when reading throws.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads 4 KB at a time until read reports the end of the stream, holding the whole
            // body in memory.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Bytes are decoded as UTF-8 only after all have arrived, so a multi-byte character
            // split across chunks still decodes whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
