/*
 * Parses cloud XML replies into a DOM and finds elements by local name in any namespace.
 * buildDocument always closes the stream it is given. The finders take the element to search under
 * and accept null for it, returning null or an empty list.
 */
package com.hp.mobileprint.cloud.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reading cloud XML replies with the DOM: elements are found by local name, whatever their
 * namespace.
 */
public final class DOMUtil {

    private DOMUtil() {
    }

    /** The parsed document; an IOException when the stream holds no readable XML. */
    public static Document buildDocument(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IOException("no content");
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required for getElementsByTagNameNS("*", name) to match by
            // local name; without it, elements have no local name to match.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(stream);
        } catch (ParserConfigurationException e) {
            // Parser failures are rethrown as IOException carrying only the message, so callers
            // handle one exception type.
            throw new IOException(e.getMessage());
        } catch (SAXException e) {
            throw new IOException(e.getMessage());
        } finally {
            // The stream is closed on every path, including a parse failure, so the caller must
            // not read it afterwards.
            stream.close();
        }
    }

    /** The first element under the given one with the local name, or null. */
    public static Element findFirstElementByTagName(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        // Searches all descendants, not only direct children.
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        // The first match in document order (depth-first), which may be a nested element rather
        // than a direct child.
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    /** Every element under the given one with the local name, in document order. */
    public static List<Element> findAllElementsByTagName(Element parent, String localName) {
        List<Element> elements = new ArrayList<Element>();
        if (parent != null) {
            NodeList nodes = parent.getElementsByTagNameNS("*", localName);
            for (int i = 0; i < nodes.getLength(); i++) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }
}
