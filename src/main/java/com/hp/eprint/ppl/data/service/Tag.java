/*
 * Holds one tag element of a section as read by Simple XML: its label attribute and the text of
 * that line.
 */
package com.hp.eprint.ppl.data.service;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A labelled line of a service section, e.g. label "Street" and its content.
 */
@Root(name = "tag", strict = false)
public class Tag implements Serializable {

    @Attribute(required = false)
    private String label;

    /**
     * Null when the tag has no text, so readers of a section must allow for empty lines.
     */
    @Text(required = false)
    private String content;

    public String getLabel() {
        return label;
    }

    public String getContent() {
        return content;
    }
}
