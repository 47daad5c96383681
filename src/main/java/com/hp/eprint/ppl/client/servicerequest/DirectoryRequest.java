/*
 * Requests directory metadata at the fixed path "directory/" with no parameters.
 */
package com.hp.eprint.ppl.client.servicerequest;

import com.hp.eprint.client.Request;

/**
 * HTTP directory metadata request
 */
public class DirectoryRequest extends Request {

    @Override
    public String getPath() {
        return "directory/";
    }

}
