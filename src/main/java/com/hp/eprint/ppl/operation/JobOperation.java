/*
 * Drives a print job through the remote service: create it from request data and documents, upload
 * its data, start processing, then poll, list or cancel jobs by id. Each method first returns
 * null, false or an empty list when isConnectedAndAuthenticated() is false. Otherwise it sends one
 * operation with the default headers and reads the first Job in the reply body. Creation requires
 * HTTP 201 and the other calls require 200, and the single-job calls also need a non-empty job
 * list. A failed check gives the same result as the offline case, so callers cannot tell the two
 * apart from the return value.
 */
package com.hp.eprint.ppl.operation;

import com.hp.android.print.utils.Log;
import com.hp.eprint.ppl.data.Response;
import com.hp.eprint.ppl.data.job.Job;
import com.hp.eprint.ppl.data.job.JobDocument;
import com.hp.eprint.ppl.data.job.JobRequestData;
import com.hp.eprint.ppl.data.job.JobStatus;
import com.hp.eprint.ppl.data.job.PrintJob;
import com.hp.eprint.ppl.operation.job.OperationCancelJob;
import com.hp.eprint.ppl.operation.job.OperationCreateJob;
import com.hp.eprint.ppl.operation.job.OperationFetchJobs;
import com.hp.eprint.ppl.operation.job.OperationMonitorJob;
import com.hp.eprint.ppl.operation.job.OperationProcessRequest;
import com.hp.eprint.ppl.operation.job.OperationUploadJobData;
import com.hp.eprint.remote.Connector;
import com.hp.eprint.remote.OperationResponse;
import com.hp.eprint.remote.RemoteClientInfo;

import java.util.ArrayList;
import java.util.List;

public class JobOperation extends PplOperationBase {
    private static final String TAG = JobOperation.class.getName();

    public JobOperation(RemoteClientInfo clientInfo) {
        super(clientInfo);
    }

    public JobOperation(RemoteClientInfo clientInfo,
                        Connector connector) {
        super(clientInfo, connector);
    }

    /**
     * Returns the created job, or null when offline, when the reply is not 201 with at least one
     * job, or when the first job has no status or is DENIED.
     */
    public Job createJob(JobRequestData jobRequest, List<JobDocument> documents) {
        Job job = null;

        if (!isConnectedAndAuthenticated()) {
            return null;
        }

        OperationResponse<Response> response = mConnector.doOperation(
                new OperationCreateJob(jobRequest, documents),
                getDefaultRequestParameters(),
                Response.class);

        if (response == null ||
                response.getEnvelope() == null ||
                response.getEnvelope().getBody() == null ||
                response.getEnvelope().getBody().getJobs() == null ||
                response.getEnvelope().getBody().getJobs().size() == 0 ||
                response.getCode() != 201) {
            return null;
        }

        // Only the first job in the body is used; any further jobs in the reply are ignored.
        job = response.getEnvelope().getBody().getJobs().get(0);

        // A job with no status is treated like a denied one, so a non-null result always has a
        // status that is not DENIED.
        if (job.getStatus() == null || job.getStatus().getJobStatus() == null || job.getStatus().getJobStatus() == JobStatus.DENIED) {
            return null;
        }

        Log.d(TAG, "Job created. Id " + job.getId());

        return job;
    }

    /**
     * Returns the server's copy of the job after the upload, not the PrintJob passed in, or null
     * on any failure; the log line uses the id of the passed-in job.
     */
    public Job uploadJobData(PrintJob job) {
        Job uploadedJob = null;

        if (!isConnectedAndAuthenticated()) {
            return uploadedJob;
        }

        OperationResponse<Response> response = mConnector.doOperation(
                new OperationUploadJobData(job),
                getDefaultRequestParameters(),
                Response.class);

        if (response == null ||
                response.getEnvelope() == null ||
                response.getEnvelope().getBody() == null ||
                response.getEnvelope().getBody().getJobs() == null ||
                response.getEnvelope().getBody().getJobs().size() == 0 ||
                response.getCode() != 200) {
            return uploadedJob;
        }

        Log.d(TAG, "Data uploaded for job id " + job.getId());

        return response.getEnvelope().getBody().getJobs().get(0);
    }

    /**
     * Requires HTTP 200 and a non-empty job list; the job returned may still have no status.
     */
    public Job startJob(String jobId) {
        Job startedJob = null;

        if (!isConnectedAndAuthenticated()) {
            return startedJob;
        }

        OperationResponse<Response> response = mConnector.doOperation(
                new OperationProcessRequest(jobId),
                getDefaultRequestParameters(),
                Response.class);

        if (response == null ||
                response.getEnvelope() == null ||
                response.getEnvelope().getBody() == null ||
                response.getEnvelope().getBody().getJobs() == null ||
                response.getEnvelope().getBody().getJobs().size() == 0 ||
                response.getCode() != 200) {
            return null;
        }

        startedJob = response.getEnvelope().getBody().getJobs().get(0);

        // Stays null when the job carries no status, so the log line prints "null" instead of
        // calling name() on a missing value.
        String status = null;

        if (startedJob.getStatus() != null && startedJob.getStatus().getJobStatus() != null) {
            status = startedJob.getStatus().getJobStatus().name();
        }

        Log.d(TAG, "Job id " + startedJob.getId() + " started. Initial status: " + status);

        return startedJob;
    }

    /**
     * Returns the current state of one job, or null both when offline and on any incomplete or
     * non-200 reply.
     */
    public Job monitorJob(String jobId) {
        if (!isConnectedAndAuthenticated()) {
            return null;
        }

        OperationResponse<Response> response = mConnector.doOperation(
                new OperationMonitorJob(jobId),
                getDefaultRequestParameters(),
                Response.class);

        if (response == null ||
                response.getEnvelope() == null ||
                response.getEnvelope().getBody() == null ||
                response.getEnvelope().getBody().getJobs() == null ||
                response.getEnvelope().getBody().getJobs().size() == 0 ||
                response.getCode() != 200) {
            return null;
        } else {
            return response.getEnvelope().getBody().getJobs().get(0);
        }
    }

    /**
     * Always returns a list; it stays empty when offline or on a failed reply, and unlike the
     * single-job calls, a 200 reply with an empty job list is accepted.
     */
    public List<Job> fetchJobs() {
        List<Job> jobs = new ArrayList<Job>();

        if (!isConnectedAndAuthenticated()) {
            return jobs;
        }

        OperationResponse<Response> response = mConnector.doOperation(
                new OperationFetchJobs(),
                getDefaultRequestParameters(),
                Response.class);

        if (response != null
                && response.getEnvelope() != null
                && response.getEnvelope().getBody() != null
                && response.getEnvelope().getBody().getJobs() != null
                && response.getCode() == 200) {
            jobs.addAll(response.getEnvelope().getBody().getJobs());
        }

        return jobs;
    }

    /**
     * True only when the reply is 200 and its first job reports CANCELLED. A returned job in any
     * other state, or with no status, gives false without logging the warning.
     */
    public boolean cancelJob(String jobId) {
        if (!isConnectedAndAuthenticated()) {
            return false;
        }

        boolean canceled = false;
        OperationResponse<Response> response = mConnector.doOperation(
                new OperationCancelJob(jobId),
                getDefaultRequestParameters(),
                Response.class);

        if (response == null ||
                response.getEnvelope() == null ||
                response.getEnvelope().getBody() == null ||
                response.getEnvelope().getBody().getJobs() == null ||
                response.getEnvelope().getBody().getJobs().size() == 0 ||
                response.getCode() != 200) {
            Log.w(TAG, "Could not cancel job id " + jobId);
        } else {
            Job canceledJob = response.getEnvelope().getBody().getJobs().get(0);

            if (canceledJob.getStatus() != null &&
                    canceledJob.getStatus().getJobStatus() == JobStatus.CANCELLED) {
                canceled = true;
                Log.d(TAG, "Job id " + jobId + " has been canceled");
            }
        }

        return canceled;
    }
}
