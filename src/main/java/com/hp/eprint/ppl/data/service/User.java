/*
 * Holds a label, text content and expiration read from XML by Simple XML; the label and content
 * getters turn empty strings into null.
 */
package com.hp.eprint.ppl.data.service;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class User implements Serializable {

    @Attribute(required = false)
    private String label;
    @Text(required = false)
    private String content;
    @Attribute(required = false)
    private String expiration;

    public String getContent() {
        return content != null && content.length() > 0 ? content : null;
    }

    /**
     * Returned as stored, so unlike label and content an empty expiration stays empty.
     */
    public String getExpiration() {
        return expiration;
    }

    public String getLabel() {
        return label != null && label.length() > 0 ? label : null;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
