/*
 * Drives one print job at a print location service and keeps the service's latest view of it. The
 * constructor derives the directory and service ids from the service URI. Documents and options
 * are added, then send() runs three requests in order (create, upload, start), each through
 * execute(), which keeps the first job of the reply. Each successful reply replaces the stored
 * job, so toBundle(), getFileBundles() and getStatusName() report whatever the last call brought
 * back. fetchStatus() and cancel() need the remote id that send() records after the create step.
 */
package com.hp.eprint.ppl.data.job;

import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.job.PrintJobStatus;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.Request;
import com.hp.eprint.ppl.client.ServiceClient;
import com.hp.eprint.ppl.client.jobrequest.JobDeleteRequest;
import com.hp.eprint.ppl.client.jobrequest.JobGetRequest;
import com.hp.eprint.ppl.client.jobrequest.JobProcessRequest;
import com.hp.eprint.ppl.client.jobrequest.JobSubmitRequest;
import com.hp.eprint.ppl.client.jobrequest.JobUpdateRequest;
import com.hp.eprint.ppl.data.Response;
import com.hp.eprint.ppl.data.service.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * A print job for a print location service: its documents and options, and the job the service
 * keeps for it. send() creates the job, uploads the documents and starts it; fetchStatus() and
 * cancel() follow it up.
 */
public class JobData {

    /**
     * The EXTRA_ and KEY_ strings are keys for intent extras and for the bundle that toBundle()
     * builds.
     */
    public static final String EXTRA_JOB_BUNDLE = "com.hpeprint.intent.extra.PPL_JOB_BUNDLE";
    public static final String EXTRA_JOB_DATA = "com.hpeprint.intent.extra.PPL_JOB_DATA";
    public static final String KEY_MESSAGES = "PPL_JOB_MESSAGES";
    public static final String KEY_RELEASE_USER = "PPL_JOB_RELEASE_USER";
    public static final String KEY_RELEASE_CODE = "PPL_JOB_RELEASE_CODE";
    public static final String KEY_RELEASE_EXPIRATION = "PPL_JOB_RELEASE_EXPIRATION";
    public static final String KEY_IMPORTANT_MESSAGE = "PPL_JOB_IMPORTANT_MESSAGE";

    private static final String TAG = JobData.class.getName();

    /**
     * One client, built once with the account, carries every request for this job.
     */
    private final ServiceClient client;
    private final String directoryId;
    private final String serviceId;
    /**
     * getDocuments() returns this list itself, so changes made through it reach the next send().
     */
    private final List<PrintDocument> documents = new ArrayList<PrintDocument>();
    private PrintOptions options;
    /**
     * Set only by send(), from its argument.
     */
    private int jobId;
    private String remoteJobId;
    private long totalSize;
    private long bytesSent;
    private boolean submitted;
    /**
     * The most recent job reply; null until a create reply arrives, and null again after a create
     * step that gets none.
     */
    private Job job;

    public JobData(Uri serviceUri, AuthAccount account) {
        this.client = new ServiceClient(account);
        this.directoryId = Service.getDirectoryId(serviceUri);
        this.serviceId = Service.getId(serviceUri);
    }

    public void addDocument(PrintDocument document) {
        documents.add(document);
    }

    public List<PrintDocument> getDocuments() {
        return documents;
    }

    public PrintOptions getOptions() {
        return options;
    }

    public void setOptions(PrintOptions options) {
        this.options = options;
    }

    /** The app's id of the job. */
    public int getJobId() {
        return jobId;
    }

    /** The service's id of the job, once it is created. */
    public String getRemoteJobId() {
        return remoteJobId;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Creates the job at the service, uploads the documents and starts it.
     *
     * @return true when all three steps succeeded
     */
    public boolean send(int jobId) {
        // The id is stored before any request, so it is kept even when sending fails.
        this.jobId = jobId;
        // totalSize is cleared before the upload request, which receives this whole object.
        totalSize = 0;
        // Step one creates the job from the directory and service ids and the documents; without
        // an id in the reply no later step can address the job, so the method stops here.
        job = execute(new JobUpdateRequest(new JobRequest(directoryId, serviceId), documents));
        if (job == null || job.getId() == null) {
            return false;
        }
        // Recorded before the upload, so cancel() and fetchStatus() can still reach a job that was
        // created even if a later step fails.
        remoteJobId = job.getId();
        // Step two uploads; if there is no reply the method stops with submitted still false and
        // the create reply kept in job.
        Job uploaded = execute(new JobSubmitRequest(this));
        if (uploaded == null) {
            return false;
        }
        job = uploaded;
        // Step three starts the job by its remote id; submitted becomes true only when this step
        // gets a reply.
        Job started = execute(new JobProcessRequest(remoteJobId));
        if (started == null) {
            return false;
        }
        job = started;
        submitted = true;
        return true;
    }

    /** The job's status at the service, or null when it could not be had. */
    public JobStatus2 fetchStatus() {
        // No job has been created at the service yet, so there is nothing to ask about.
        if (remoteJobId == null) {
            return null;
        }
        Job fetched = execute(new JobGetRequest(remoteJobId));
        // A missing level anywhere in the reply gives null and leaves the stored job unchanged.
        if (fetched == null || fetched.getStatus() == null || fetched.getStatus().getJobStatus() == null) {
            return null;
        }
        job = fetched;
        // The service's status code is mapped through JobStatus2.fromCode.
        return JobStatus2.fromCode(fetched.getStatus().getJobStatus().getCode());
    }

    /** Cancels the job at the service; true when it was cancelled. */
    public boolean cancel() {
        if (remoteJobId == null) {
            return false;
        }
        // This reply is not stored in job, so later bundles still show the state from before the
        // cancel.
        Job cancelled = execute(new JobDeleteRequest(remoteJobId));
        return cancelled != null && cancelled.getStatus() != null
                && cancelled.getStatus().getJobStatus() == JobStatus.CANCELLED;
    }

    /** Release information and messages of the job, for the job details screen. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // the job store records the messages of every accepted job: none when the location sent none
        ArrayList<String> messages = new ArrayList<String>();
        if (job != null) {
            if (job.getRelease() != null && job.getRelease().getUser() != null) {
                // Each release value goes in only when its element exists, so a reader gets null
                // for the missing keys.
                bundle.putString(KEY_RELEASE_USER, job.getRelease().getUser().getContent());
            }
            if (job.getRelease() != null && job.getRelease().getCode() != null) {
                bundle.putString(KEY_RELEASE_CODE, job.getRelease().getCode().getContent());
                // The expiration is taken from the code element, not from the user element.
                bundle.putString(KEY_RELEASE_EXPIRATION, job.getRelease().getCode().getExpiration());
            }
            if (job.getMessages() != null) {
                messages.addAll(job.getMessages());
            }
            if (job.getContent() != null) {
                // Put even when the message text is null.
                bundle.putString(KEY_IMPORTANT_MESSAGE, job.getContent().getMessage());
            }
        }
        // Always put, even before any job reply has arrived.
        bundle.putStringArrayList(KEY_MESSAGES, messages);
        return bundle;
    }

    /** One bundle per file the service received: its name and status. */
    public ArrayList<Bundle> getFileBundles() {
        ArrayList<Bundle> bundles = new ArrayList<Bundle>();
        if (job != null && job.getContent() != null && job.getContent().getFiles() != null) {
            // One bundle per file, in the order the reply lists them.
            for (File f : job.getContent().getFiles()) {
                Bundle bundle = new Bundle();
                bundle.putString("com.hpeprint.intent.extra.JOB_FILE_NAME", f.getContent());
                File.FileStatus status = f.getFileStatus();
                // A file with no status gets a null status string rather than being left out.
                bundle.putString("com.hpeprint.intent.extra.JOB_FILE_STATUS", status != null ? status.name() : null);
                bundles.add(bundle);
            }
        }
        return bundles;
    }

    /** SUCCESS when the service accepted every file, INCOMPLETE otherwise. */
    public String getStatusName() {
        // A missing or empty file list counts as not all accepted; for example, two files where
        // the second has no status give INCOMPLETE.
        boolean allAccepted = job != null && job.getContent() != null && job.getContent().getFiles() != null
                && !job.getContent().getFiles().isEmpty();
        if (allAccepted) {
            for (File f : job.getContent().getFiles()) {
                if (f.getFileStatus() != File.FileStatus.ACCEPTED) {
                    allAccepted = false;
                    break;
                }
            }
        }
        return allAccepted ? PrintJobStatus.SUCCESS.name() : PrintJobStatus.INCOMPLETE.name();
    }

    private Job execute(Request request) {
        // execute() returns null when the reply, its body or its job list is missing or empty;
        // otherwise it returns the first job and drops any others.
        Response response = client.send(request);
        if (response == null || response.getBody() == null || response.getBody().getJobs() == null
                || response.getBody().getJobs().isEmpty()) {
            return null;
        }
        return response.getBody().getJobs().get(0);
    }
}
