/*
 * Holds the Base and ResourceURI text of an XML element, filled in by Simple XML and read back
 * through getters. Both elements are optional, so either field may stay null, and toString writes
 * a missing one as null.
 */
package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false makes the parser skip child elements that have no matching field instead of
 * failing.
 */
@Root(strict = false)
public class ResourceLink {
    /***********************************************************************
    *                         Private Attributes
    ************************************************************************/
    @Element(name = "Base", required = false)
    private String base;

    @Element(name = "ResourceURI", required = false)
    private String resourceURI;

    /***********************************************************************
    *                         Public Getters
    ************************************************************************/

    public String getBase() {
        return base;
    }

    public String getResourceURI() {
        return resourceURI;
    }

    /***********************************************************************
    *                         Utilities
    ************************************************************************/

    @Override
    public String toString() {
        // ResourceURI is printed before Base, e.g. ResourceURI=[/io, null] when only the URI was
        // present.
        String info = "ResourceURI=[";
        // ResourceURI
        info += resourceURI != null ? resourceURI + ", " : "null, ";
        // Base
        info += base != null ? base : "null";
        return info + "]";
    }
}
