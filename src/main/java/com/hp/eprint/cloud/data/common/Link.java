/*
 * Maps a link element whose only bound value is its optional href attribute, which stays null when
 * absent.
 */
package com.hp.eprint.cloud.data.common;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Link implements Serializable {
    @Attribute(name = "href", required = false)
    private String mHref;

    public String getHref() {
        return mHref;
    }

    public void setHref(String href) {
        mHref = href;
    }
}
