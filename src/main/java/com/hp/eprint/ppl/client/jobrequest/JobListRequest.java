package com.hp.eprint.ppl.client.jobrequest;

import com.hp.eprint.client.Request;

/**
 * HTTP request receiving list of jobs
 */
public class JobListRequest extends Request {

    @Override
    public String getPath() {
        // A fixed collection path; no parameters are sent.
        return "job/";
    }

}
