/*
 * Holds one supported tree entry from XML: its ResourceType, ResourceURI and Revision. Each is
 * optional and stays null when its element is absent, and the getters return the parsed strings as
 * they are.
 */
package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SupportedTree {
    @Element(name = "ResourceType", required = false)
    private String resourceType;

    @Element(name = "ResourceURI", required = false)
    private String resourceURI;

    @Element(name = "Revision", required = false)
    private String revision;

    public String getResourceType() {
        return this.resourceType;
    }

    public String getResourceURI() {
        return this.resourceURI;
    }

    public String getRevision() {
        return this.revision;
    }

    @Override
    public String toString() {
        // Prints the URI, then the type, then the revision, e.g. SupportedTree=[null, null, null]
        // for an element with none of them.
        String info = "SupportedTree=[";
        info += this.resourceURI != null ? this.resourceURI + ", " : "null, ";
        info += this.resourceType != null ? this.resourceType + ", " : "null, ";
        info += this.revision != null ? this.revision : "null";
        return info + "]";
    }
}
