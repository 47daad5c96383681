/*
 * Holds one label and content pair of a service address, fixed at construction and readable from
 * or writable to XML through Simple XML.
 */
package com.hp.eprint.ppl.data.service;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One labelled line of a service address carried in an intent.
 */
@Root(name = "entry", strict = false)
public class IntentAddressInfoEntry implements Serializable {

    @Element(required = false)
    private String label;

    @Element(required = false)
    private String content;

    /**
     * Used by Simple XML, which creates the object empty and then fills the annotated fields.
     */
    public IntentAddressInfoEntry() {
    }

    public IntentAddressInfoEntry(String label, String content) {
        this.label = label;
        this.content = content;
    }

    public String getLabel() {
        return label;
    }

    public String getContent() {
        return content;
    }
}
