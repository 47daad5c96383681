package com.hp.eprint.ppl.client.servicerequest;

import com.hp.eprint.client.Request2;

/**
 * HTTP directory metadata request
 */
public class DirectoryRequest extends Request2 {

    @Override
    public String getPath() {
        // A fixed path that takes no parameters.
        return "directory/";
    }

}
