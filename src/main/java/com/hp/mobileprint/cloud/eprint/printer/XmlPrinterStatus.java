/*
 * Parses a printer status XML stream once, in the constructor, and keeps the first PrinterState
 * text and every non-empty PrinterStateReason text for the getters. Errors from
 * DOMUtil.buildDocument end construction.
 */
package com.hp.mobileprint.cloud.eprint.printer;

import com.hp.mobileprint.cloud.common.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A cloud printer's status document: its state and the reasons given for it.
 */
public class XmlPrinterStatus {

    private final String printerState;
    private final String[] printerReasons;

    public XmlPrinterStatus(InputStream statusXml) throws IOException {
        Document doc = DOMUtil.buildDocument(statusXml);
        Element root = doc.getDocumentElement();
        Element state = DOMUtil.findFirstElementByTagName(root, "PrinterState");
        // Null when the document has no PrinterState element; otherwise its trimmed text, which
        // may be empty.
        printerState = state != null ? state.getTextContent().trim() : null;
        List<String> reasons = new ArrayList<String>();
        for (Element reason : DOMUtil.findAllElementsByTagName(root, "PrinterStateReason")) {
            String text = reason.getTextContent().trim();
            if (text.length() > 0) {
                reasons.add(text);
            }
        }
        printerReasons = reasons.toArray(new String[reasons.size()]);
    }

    public String getPrinterState() {
        return printerState;
    }

    public String[] getPrinterReasons() {
        // Returns the same array on every call; it is empty when no reason had text.
        return printerReasons;
    }
}
