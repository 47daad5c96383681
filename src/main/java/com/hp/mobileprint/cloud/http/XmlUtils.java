/*
 * DOM helpers for cloud XML: they parse a stream or string into a namespace-aware Document and
 * then find elements by name. findElement returns the first depth-first match, ignoring case,
 * while findElements collects every match with exact case. Both compare local names and fall back
 * to the tag name when a node has no local name. The child and sibling helpers skip non-element
 * nodes, so traversal sees only elements.
 */
package com.hp.mobileprint.cloud.http;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlUtils {

    private static final String TAG = XmlUtils.class.getSimpleName();

    /**
     * Returns null when either argument is null, but an empty list when nothing matches; the
     * starting element itself is included if its name matches.
     */
    public static List<Element> findElements(final Element document, final String tagName) {
        List<Element> elements = null;
        if (document != null && tagName != null) {
            elements = new ArrayList<>();
            collectElements(document, tagName, elements);
        }
        return elements;
    }

    /**
     * Returns null, and logs the error, for a null stream or for any configuration, parse or read
     * failure, so callers must check the result.
     */
    public static Document parseDocument(final InputStream in) {
        Document doc = null;
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            final DocumentBuilder domBuilder = dbf.newDocumentBuilder();
            if (in != null) doc = domBuilder.parse(in);
        } catch (final ParserConfigurationException|SAXException|IOException e) {
            Log.e(TAG, "Bad news: ", e);
        }

        return doc;
    }

    /**
     * Encodes the string as UTF-8 before parsing; a null string throws NullPointerException
     * instead of yielding null.
     */
    public static Document parseDocument(final String input) {
        return parseDocument(new ByteArrayInputStream(input.getBytes(Charset.forName("UTF-8"))));
    }

    public static Element nextElementSibling(final Element element) {
        Node next = null;
        try {
            next = element.getNextSibling();
        } catch (final IndexOutOfBoundsException ignored) {
        }
        while (next != null) {
            if (next.getNodeType() == Node.ELEMENT_NODE) return (Element) next;
            try {
                next = next.getNextSibling();
            } catch (final IndexOutOfBoundsException ignored) {
            }
        }
        return null;
    }

    /**
     * Skips text and other non-element children, and returns null when there are none or when
     * getNextSibling throws IndexOutOfBoundsException.
     */
    public static Element firstChildElement(final Node parent) {
        Node node = parent.getFirstChild();
        while (node != null && Node.ELEMENT_NODE != node.getNodeType()) {
            try {
                node = node.getNextSibling();
            } catch (final IndexOutOfBoundsException ignored) {
                node = null;
            }
        }
        return node == null ? null: (Element) node;
    }


    /**
     * this walks a document and returns the first node matching the search tag.
     * it walks depth first and compares names ignoring case.
     *
     * @param node tree or node to search for 'tag'
     * @param tag the name of the tag to search for
     * @return the first occurrence of the given tag from the root of this node.
     */
    public static Element findElement(final Node node, final String tag) {
        // Pre-order: the node is tested before its children, and each child subtree is searched
        // fully before the next sibling. For example, searching for printer matches <Printer> or
        // <ns:printer>, because only the local name is compared.
        if (node != null && tag != null) {
            if (node instanceof Element) {
                final String localName = node.getLocalName();
                final String name = localName == null ? ((Element) node).getTagName() : localName;
                if (name.equalsIgnoreCase(tag)) return (Element) node;
            }
            // An IndexOutOfBoundsException while walking the children ends the search at this
            // level and yields null for this node; the caller then moves on to its own next
            // sibling.
            try {
                Node kid = node.getFirstChild();
                while (kid != null) {
                    final Element element = findElement(kid, tag);
                    if (element != null) return element;
                    kid = kid.getNextSibling();
                }
            } catch (final IndexOutOfBoundsException ignored) {
            }
        }
        return null;
    }

    /**
     * Pre-order recursion over element children only, so matches appear in document order, with
     * each parent before its descendants.
     */
    private static void collectElements(final Element document, final String tagName, final List<Element> elements) {
        if (document != null && tagName != null) {
            final String localName = document.getLocalName();
            final String name = localName == null ? document.getTagName() : localName;
            if (tagName.equals(name)) elements.add(document);
            Element element = firstChildElement(document);
            while (element != null) {
                collectElements(element, tagName, elements);
                element = nextElementSibling(element);
            }
        }
    }
}
