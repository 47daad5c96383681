/*
 * Turns a cloud printer's data and capabilities elements into the capability Bundle the print
 * service returns, and keeps the fixed format lists it advertises. getPrinterCapabilities reads
 * names through text and option lists through texts, then appends MIME types, adding the office
 * types only on request. Both elements are read again on each call rather than copied.
 */
package com.hp.mobileprint.cloud.eprint.printer;

import android.os.Bundle;

import com.hp.mobileprint.cloud.http.XmlUtils;
import com.hp.mobileprint.common.MimeType;
import com.hp.mobileprint.common.PrinterCapabilitiesProvider;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The capabilities of a cloud printer as the print service hands them to its clients, taken from
 * the printer's document and its supported processing elements. Also which document formats the
 * cloud service prints itself.
 */
public class PrinterCapabilities implements PrinterCapabilitiesProvider {

    /**
     * Office formats; they join the printable list only when eprint types are asked for, and
     * isSupportedFormat matches against exactly these strings.
     */
    private static final List<String> OFFICE_MIME_TYPES = Arrays.asList(
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation");

    /**
     * Formats every capability bundle lists, in this order, ahead of any office types.
     */
    private static final List<String> PRINTABLE_MIME_TYPES = Arrays.asList(
            "application/pdf", "image/jpeg", "image/png", "image/gif", "image/bmp", "text/plain");

    private final Element capabilities;
    private final Element printerData;

    public PrinterCapabilities(Element capabilities, Element printerData) {
        this.capabilities = capabilities;
        this.printerData = printerData;
    }

    /** The office document types the cloud service converts for printing. */
    public static List<String> getOfficeMimeTypes() {
        // A fresh modifiable copy, so callers can change the result without touching the
        // fixed-size shared list.
        return new ArrayList<String>(OFFICE_MIME_TYPES);
    }

    /** Whether the cloud service renders documents of this type to PDF before they print. */
    public static boolean isSupportedFormat(MimeType mimeType) {
        // Null gives false; otherwise the string from getMimeType must equal one entry exactly.
        return mimeType != null && OFFICE_MIME_TYPES.contains(mimeType.getMimeType());
    }

    @Override
    public Bundle getPrinterCapabilities(String deviceAddress, Boolean includeEprintTypes) {
        Bundle caps = new Bundle();
        // Missing printer data or a missing tag stores null under the key rather than leaving the
        // key out.
        caps.putString("printer-name", text(printerData, "PrinterName"));
        caps.putString("printer-make-model", text(printerData, "PrinterMakeAndModel"));
        // Each list is empty, never null, when the element or its tags are missing, and holds each
        // trimmed non-empty value once.
        caps.putStringArrayList("print-color-mode", texts(capabilities, "Color"));
        caps.putStringArrayList("media-size-name", texts(capabilities, "MediaSize"));
        caps.putStringArrayList("media-source", texts(capabilities, "MediaSource"));
        caps.putStringArrayList("print-quality", texts(capabilities, "PrintQuality"));
        caps.putStringArrayList("sides", texts(capabilities, "Plex"));
        ArrayList<String> mimeTypes = new ArrayList<String>(PRINTABLE_MIME_TYPES);
        // A null flag counts as false; with true the list grows from six types to twelve.
        if (includeEprintTypes != null && includeEprintTypes) {
            mimeTypes.addAll(OFFICE_MIME_TYPES);
        }
        caps.putStringArrayList("mime-types", mimeTypes);
        return caps;
    }

    private static String text(Element parent, String tag) {
        Element e = parent == null ? null : XmlUtils.findElement(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    /** The texts of every element with the tag under the parent, without repeats. */
    private static ArrayList<String> texts(Element parent, String tag) {
        ArrayList<String> values = new ArrayList<String>();
        if (parent != null) {
            for (Element e : XmlUtils.findElements(parent, tag)) {
                String value = e.getTextContent().trim();
                if (value.length() > 0 && !values.contains(value)) {
                    values.add(value);
                }
            }
        }
        return values;
    }
}
