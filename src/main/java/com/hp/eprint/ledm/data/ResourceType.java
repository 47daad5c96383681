/*
 * Wraps the single IoMgmtResourceType text of a resource type element, so that ResourceNode can
 * hold it as a nested object. The value is optional and stays null when the element is absent.
 */
package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ResourceType {
    /***********************************************************************
    *                         Static Attributes
    ************************************************************************/
    public static final String TYPE_ADAPTERS = "Adapters";

    /***********************************************************************
    *                         Private Attributes
    ************************************************************************/
    @Element(name = "IoMgmtResourceType", required = false)
    private String ioMgmtResourceType;

    /***********************************************************************
    *                         Public Getters
    ************************************************************************/
    public String getIoMgmtResourceType() {
        return ioMgmtResourceType;
    }

    @Override
    public String toString() {
        // Prints the value followed by a comma, e.g. ResourceType=[Adapters, ], or
        // ResourceType=[null, ] when the element was missing.
        String info = "ResourceType=[";
        // IoMgmtResourceType
        info += getIoMgmtResourceType() != null ? getIoMgmtResourceType() + ", " : "null, ";
        return info + "]";
    }
}
