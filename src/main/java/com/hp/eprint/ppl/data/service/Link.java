/*
 * Holds a typed link element of service data as read by Simple XML: the type attribute and the
 * element text as its data.
 */
package com.hp.eprint.ppl.data.service;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A typed link of a service, e.g. type "PHONE" with the number as its data.
 */
@Root(name = "link", strict = false)
public class Link implements Serializable {

    @Attribute(required = false)
    private String type;

    /**
     * Holds the element's whole text unparsed; null when the element is empty.
     */
    @Text(required = false)
    private String data;

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
