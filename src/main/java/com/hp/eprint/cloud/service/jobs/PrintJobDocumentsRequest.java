/*
 * Request whose path lists a job's documents; for example, job id 42 gives
 * /jobs/printjobs/42/documents, with method and body left to the base Request.
 */
package com.hp.eprint.cloud.service.jobs;

import com.hp.eprint.client.Request;

/**
 * Request to get the documents that comprise this job.
 */
public class PrintJobDocumentsRequest extends Request {
    private String jobId;

    public PrintJobDocumentsRequest(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public String getPath() {
        return "/jobs/printjobs/" + jobId + "/documents";
    }
}
