/*
 * Requests one job's metadata at "job/" plus its id, without overriding the HTTP method.
 */
package com.hp.eprint.ppl.client.jobrequest;

import com.hp.eprint.client.Request;

/**
 * HTTP request receiving job metadata
 */
public class JobGetRequest extends Request {

    private String jobId;

    public JobGetRequest(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public String getPath() {
        return "job/" + jobId;
    }

}
