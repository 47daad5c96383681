/*
 * Holds a section element of service data as read by Simple XML: a type attribute, a title and any
 * number of tag children, kept in order.
 */
package com.hp.eprint.ppl.data.service;

import java.io.Serializable;
import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A typed block of service information (e.g. "address") made of labelled tags.
 */
@Root(name = "section", strict = false)
public class Section implements Serializable {

    @Attribute(required = false)
    private String type;

    @Element(required = false)
    private String title;

    /**
     * Tags sit directly under section (inline = true); when none are present the field is null
     * rather than empty, so check it before iterating.
     */
    @ElementList(inline = true, entry = "tag", required = false)
    private Vector<Tag> tags;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Vector<Tag> getTags() {
        return tags;
    }
}
