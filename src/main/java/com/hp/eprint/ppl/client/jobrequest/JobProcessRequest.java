package com.hp.eprint.ppl.client.jobrequest;

import com.hp.eprint.client.Request;

/**
 * HTTP request making PPL document to be processed
 */
public class JobProcessRequest extends Request {

    private String jobId;

    public JobProcessRequest(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public String getPath() {
        // The id follows a fixed "process" segment, unencoded.
        return "job/process/" + jobId;
    }

}
