/*
 * Describes one node of a resource map: an optional ResourceLink and an optional ResourceType,
 * both bound from XML by Simple XML and returned as they were parsed.
 */
package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Unknown child elements are ignored because strict is false.
 */
@Root(strict = false)
public class ResourceNode {
    /***********************************************************************
    *                         Static Attributes
    ************************************************************************/
    public static final String TYPE_ADAPTERS = "Adapters";

    /***********************************************************************
    *                         Private Attributes
    ************************************************************************/
    @Element(name = "ResourceLink", required = false)
    private ResourceLink resourceLink;

    /**
     * Bound as a nested ResourceType object, so the IoMgmtResourceType child inside it is read,
     * not this element's own text.
     */
    @Element(name = "ResourceType", required = false)
    private ResourceType resourceType;

    /***********************************************************************
    *                         Public Getters
    ************************************************************************/

    public ResourceLink getResourceLink() {
        return resourceLink;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    @Override
    public String toString() {
        // Each part ends with a comma and nested values use their own toString, e.g.
        // ResourceNode=[null, ResourceType=[Adapters, ], ] when only the type is set.
        String info = "ResourceNode=[";
        // ResourceLink
        info += getResourceLink() != null ? getResourceLink() + ", " : "null, ";
        // ResourceType
        info += getResourceType() != null ? getResourceType() + ", " : "null, ";
        return info + "]";
    }
}
