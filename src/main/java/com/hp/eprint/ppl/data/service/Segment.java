/*
 * Holds the segment element of service data as read by Simple XML: a type attribute and the
 * element's text content.
 */
package com.hp.eprint.ppl.data.service;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The segment element of a service: an optional type and its text.
 */
@Root(name = "segment", strict = false)
public class Segment implements Serializable {

    @Attribute(required = false)
    private String type;

    /**
     * Both fields stay null when missing; unknown parts of the element are ignored because strict
     * is false.
     */
    @Text(required = false)
    private String content;

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
