/*
 * Describes one supported interface entry read from XML: its ResourceType, its Revision and its
 * ManifestURI. All three are optional strings filled in by Simple XML, and the class only exposes
 * them.
 */
package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false lets other child elements of the entry pass without error.
 */
@Root(strict = false)
public class SupportedIfc {

    /***********************************************************************
    *                         Private Attributes
    ************************************************************************/
    @Element(name = "ManifestURI", required = false)
    private String manifestURI;

    @Element(name = "ResourceType", required = false)
    private String resourceType;

    @Element(name = "Revision", required = false)
    private String revision;

    /***********************************************************************
    *                         Public Getters
    ************************************************************************/

    public String getManifestURI() {
        return manifestURI;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        // Fields are printed in the order Revision, ManifestURI, ResourceType, and a null is
        // written as the text null.
        String info = "SupportedIfc=[";
        // Revision
        info += getRevision() != null ? getRevision() + ", " : "null, ";
        // ManifestURI
        info += getManifestURI() != null ? getManifestURI() : "null";
        // ResourceType
        info += getResourceType() != null ? getResourceType() : "null";

        return info + "]";
    }

}
