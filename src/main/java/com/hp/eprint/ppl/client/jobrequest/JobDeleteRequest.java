/*
 * Builds an HTTP DELETE request for one job, whose path is "job/" followed by the job id given to
 * the constructor.
 */
package com.hp.eprint.ppl.client.jobrequest;

import com.hp.eprint.client.HttpMethod;
import com.hp.eprint.client.Request;

/**
 * Deletes job
 */
public class JobDeleteRequest extends Request {

    private String jobId;

    public JobDeleteRequest(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public String getPath() {
        return "job/" + jobId;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.DELETE;
    }

}
