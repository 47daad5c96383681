/*
 * Carries the Date and Revision text of a version element, both optional, as bound by Simple XML
 * and exposed through plain getters.
 */
package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Version {
    /***********************************************************************
    *                         Private Attributes
    ************************************************************************/
    @Element(name = "Date", required = false)
    private String date;

    @Element(name = "Revision", required = false)
    private String revision;

    /***********************************************************************
    *                         Public Getters
    ************************************************************************/

    public String getDate() {
        return date;
    }

    public String getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        // Revision is printed before Date, the reverse of the declaration order, e.g.
        // Version=[null, null] when both are missing.
        String info = "Version=[";
        // Revision
        info += revision != null ? revision + ", " : "null, ";
        // Date
        info += date != null ? date : "null";
        return info + "]";
    }
}
