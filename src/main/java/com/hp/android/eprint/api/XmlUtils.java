/*
 * Parses a reply into a namespace-aware DOM and reads it by local name, so callers can ignore
 * namespace prefixes.
 */
package com.hp.android.eprint.api;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * DOM reading of cloud replies for the older screens.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /** The parsed document, or null when the stream holds no readable XML. */
    public static Document parse(InputStream stream) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // getText searches with getElementsByTagNameNS, which matches only nodes that have a
            // local name, and namespace-aware parsing is what gives nodes one.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(stream);
        } catch (Exception e) {
            return null;
        }
    }

    /** The direct child elements with the local name. */
    public static List<Element> getChildElements(Element parent, String localName) {
        List<Element> children = new ArrayList<Element>();
        // Only direct children are visited, in document order; text, comments and grandchildren
        // are skipped.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                // Nodes built without namespace support have no local name, so the full node name,
                // prefix included, is compared instead.
                String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                if (name.equals(localName)) {
                    children.add((Element) n);
                }
            }
        }
        return children;
    }

    /** The text of the first descendant with the local name, or null. */
    public static String getText(Element parent, String localName) {
        org.w3c.dom.NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        // getTextContent joins the text of every node under the match, and the joined text is
        // trimmed.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
}
