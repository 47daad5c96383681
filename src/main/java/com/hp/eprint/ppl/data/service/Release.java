/*
 * Holds the release element of a job reply: user and code children, both read by Simple XML into
 * the User type.
 */
package com.hp.eprint.ppl.data.service;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * How a job is released at the print location: the user name and the release code (each with
 * its label and expiration).
 */
@Root(name = "release", strict = false)
public class Release implements Serializable {

    @Element(required = false)
    private User user;

    /**
     * The code element reuses User, which is how JobData reads both its content and its
     * expiration.
     */
    @Element(required = false)
    private User code;

    public User getUser() {
        return user;
    }

    public User getCode() {
        return code;
    }
}
