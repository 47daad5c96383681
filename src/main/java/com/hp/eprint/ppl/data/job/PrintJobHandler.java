package com.hp.eprint.ppl.data.job;

import com.hp.eprint.ppl.operation.JobOperation;
import com.hp.eprint.remote.RemoteClientInfo;

import java.util.List;

/**
 * Job handler
 */
class PrintJobHandler {
    /**
     * Job operation
     */
    private JobOperation mOperation;

    /**
     * Constructor
     */
    public PrintJobHandler(final RemoteClientInfo remoteClientInfo) {
        // One JobOperation serves every call from this handler, all using the same client info.
        this.mOperation = new JobOperation( remoteClientInfo );
    }

    /**
     * Create job
     * @param requestData Job request data
     * @param documents Job documents
     * @return Job
     */
    public Job createJob(final JobRequestData requestData, final List<JobDocument> documents) {
        // Each method passes the call straight to the JobOperation. Whatever it returns, including
        // null, reaches PrintJob unchanged, and PrintJob treats null as failure.
        return this.mOperation.createJob( requestData, documents );
    }

    /**
     * Upload data
     * @param job {@link PrintJob} containing the job id and the job documents
     * @return Job
     */
    public Job uploadJobData(final PrintJob job) {
        // Takes the whole PrintJob, because the upload needs both the job ID and the documents.
        return this.mOperation.uploadJobData( job );
    }

    /**
     * Start job
     * @param id Job id
     * @return Job
     */
    public Job startJob(final String id) {
        return this.mOperation.startJob( id );
    }

    /**
     * Monitor job
     * @param id Job id
     * @return Job
     */
    public Job monitorJob(final String id) {
        return this.mOperation.monitorJob( id );
    }

    /**
     * Cancel job
     * @param id Job id
     * @return true if job was cancelled
     */
    public boolean cancelJob(final String id) {
        return this.mOperation.cancelJob( id );
    }
}
