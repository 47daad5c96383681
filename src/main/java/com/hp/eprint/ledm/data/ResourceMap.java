/*
 * Models a resource map element: one optional ResourceLink and any number of ResourceNode
 * children, each with its own link and type. Simple XML fills the fields, and the getters return
 * them unchanged.
 */
package com.hp.eprint.ledm.data;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ResourceMap {
    /***********************************************************************
    *                         Private Attributes
    ************************************************************************/
    @Element(name = "ResourceLink", required = false)
    private ResourceLink resourceLink;

    /**
     * inline = true reads ResourceNode elements that sit directly under the map, with no wrapping
     * list element. When none appear, the list stays null rather than empty.
     */
    @ElementList(entry = "ResourceNode", inline = true, required = false)
    private List<ResourceNode> resourceNode;

    /***********************************************************************
    *                         Public Getters
    ************************************************************************/

    public ResourceLink getResourceLink() {
        return resourceLink;
    }

    public List<ResourceNode> getResourceNode() {
        return resourceNode;
    }

    @Override
    public String toString() {
        // Nested objects use their own toString, and a missing one is written as null followed by
        // a comma.
        String info = "ResourceMap=[";
        // ResourceLink
        info += getResourceLink() != null ? getResourceLink() + ", " : "null, ";
        // List<ResourceNode>
        info += getResourceNode() != null ? getResourceNode() + ", " : "null, ";
        return info + "]";
    }
}
