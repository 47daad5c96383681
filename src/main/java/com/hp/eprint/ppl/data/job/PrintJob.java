package com.hp.eprint.ppl.data.job;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.job.PplPrintService;
import com.hp.android.print.job.PrintJobStatus;
import com.hp.android.print.utils.Log;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.remote.RemoteClientInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * HP Cloud Printing print job
 */
public class PrintJob {

    /*
     * ***************************************
     * CONSTANTS
     * ***************************************
     */

    /** Tag identifying log */
    private static final String TAG = PrintJob.class.getName();

    /**
     * The package name is the prefix of each extra key, so moving the class changes every key.
     */
    private static final String PREFIX = PrintJob.class.getPackage().getName();

    /** Intent extra holding the release information */
    public static final String EXTRA_RELEASE_INFORMATION = PREFIX + ".extra.RELEASE_INFORMATION";

    public static final String EXTRA_RELEASE_USER = PREFIX + ".extra.RELEASE_USER";
    public static final String EXTRA_RELEASE_CODE = PREFIX + ".extra.RELEASE_CODE";
    public static final String EXTRA_RELEASE_EXPIRATION = PREFIX + ".extra.RELEASE_EXPIRATION";
    public static final String EXTRA_GENERAL_MESSAGES = PREFIX + ".extra.GENERAL_MESSAGES";
    public static final String EXTRA_IMPORTANT_MESSAGE = PREFIX + ".extra.IMPORTANT_MESSAGE";

    /*
     * ***************************************
     * MEMBERS
     * ***************************************
     */

    /** Job handler */
    private PrintJobHandler mHandler;

    /** Job request data */
    private JobRequestData mRequestData;

    /** Documents to print */
    private List<JobDocument> mDocuments;

    /** Job returned by service */
    private Job mJob;

    /** Associated intent ID */
    private int mIntentId;

    /*
     * ***************************************
     * CONSTRUCTOR & SETUP
     * ***************************************
     */

    /**
     * Constructor
     * @param directoryId Directory ID of the service to print to
     */
    public PrintJob(final String directoryId, final RemoteClientInfo remoteClientInfo) {
        this( directoryId, null, remoteClientInfo );
    }

    /**
     * Constructor
     * @param serviceUri Service URI of the service to print to
     */
    public PrintJob(final Uri serviceUri, final RemoteClientInfo remoteClientInfo) {
        // Splits the service URI into its directory ID and service ID.
        this( Service.getDirectoryId( serviceUri ), Service.getId( serviceUri ) ,
                remoteClientInfo );
    }

    /**
     * Constructor
     * @param directoryId Directory ID of the service to print to
     * @param serviceId Service ID of the service to print to
     */
    public PrintJob(final String directoryId, final String serviceId, final RemoteClientInfo remoteClientInfo) {
        this.mRequestData = new JobRequestData( directoryId, serviceId );
        this.mHandler = new PrintJobHandler( remoteClientInfo );
        this.mDocuments = new ArrayList<JobDocument>();
    }

    /*
     * ***************************************
     * PROPERTY ACCESS
     * ***************************************
     */

    /**
     * Get job ID
     * @return Job ID
     */
    public String getId() {
        // Null until create succeeds.
        return ( this.mJob != null ) ? this.mJob.getId() : null;

    }

    /**
     * Get job total size
     * @return Total job size
     */
    public long getTotalSize() {
        // Returns 0 until a job exists. The setters below do nothing in that case.
        return ( this.mJob != null ) ? this.mJob.getTotalSize() : 0;
    }

    /**
     * Set job total size
     * 
     * @param totalSize
     *            Total job size
     */
    public void setTotalSize(long totalSize) {
        if (this.mJob != null) {
            this.mJob.setTotalSize(totalSize);
        }
    }

    /**
     * Get total amount of bytes sent to service
     * @return Amount of sent bytes
     */
    public long getTotalSent() {
        return ( this.mJob != null ) ? this.mJob.getTotalSent() : 0;
    }

    /**
     * Set total amount of bytes sent to service
     * @param totalSent Amount of sent bytes
     */
    public void setTotalSent(long totalSent) {
        if (this.mJob != null) {
            this.mJob.setTotalSent(totalSent);
        }
    }

    /**
     * Query job status
     * @return Job status
     */
    public JobStatus getStatus() {
        if (this.mJob != null && this.mJob.getStatus() != null) {
            return this.mJob.getStatus().getJobStatus();
        }
        return null;
    }

    /**
     * Get job label
     * @return Label
     */
    public String getLabel() {
        return this.mRequestData.getLabel();
    }

    /**
     * Set job label
     * @param label Label
     */
    public void setLabel(final String label) {
        this.mRequestData.setLabel( label );
    }

    /**
     * Get job description
     * @return Description
     */
    public String getDescription() {
        return this.mRequestData.getDescription();
    }

    /**
     * Set job description
     * @param description Description
     */
    public void setDescription(final String description) {
        this.mRequestData.setDescription( description );
    }

    /**
     * Get job disclaimer acceptance
     * @return Disclaimer acceptance
     */
    public DisclaimerAcceptance getDisclaimerAcceptance() {
        return this.mRequestData.getDisclaimerAcceptance();
    }

    /**
     * Set job disclaimer acceptance
     * @param disclaimAcceptance Disclaimer acceptance
     */
    public void setDisclaimerAcceptance(final DisclaimerAcceptance disclaimAcceptance) {
        this.mRequestData.setDisclaimerAcceptance( disclaimAcceptance );
    }

    /**
     * Get job hash
     * @return Job hash
     */
    public String getHash() {
        return this.mRequestData.getHash();
    }

    /**
     * Set job hash
     * @param hash Job hash
     */
    public void setHash(final String hash) {
        this.mRequestData.setHash( hash );
    }

    /**
     * Get job source
     * @return Job source
     */
    public String getSource() {
        return this.mRequestData.getSource();
    }

    /**
     * Set job source
     * @param source Job source
     */
    public void setSource(String source) {
        this.mRequestData.setSource( source );
    }

    /**
     * Get job print settings
     * @return Print settings
     */
    public PrintSettings getPrintSettings() {
        return this.mRequestData.getPrintSettings();
    }

    /**
     * Set job print settings
     * @param printSettings Print settings
     */
    public void setPrintSettings(final PrintSettings printSettings) {
        this.mRequestData.setPrintSettings( printSettings );
    }

    /**
     * Get job password
     * 
     * @return Password
     */
    public String getPassword() {
        return this.mRequestData.getPassword();
    }

    /**
     * Set job password
     * 
     * @param password
     *            Password
     */
    public void setPassword(final String password) {
        this.mRequestData.setPassword( password );
    }

    /**
     * Get associated intent ID
     * 
     * @return associated intent ID
     */
    public int getIntentId() {
        return mIntentId;
    }

    /**
     * Get list of job documents
     * 
     * @return Job documents
     */
    public List<JobDocument> getDocuments() {
        return this.mDocuments;
    }

    /**
     * Add a document to job
     * @param document Job document
     * @return true if document was added
     */
    public boolean addDocument(final JobDocument document) {
        // Ensures the list exists before adding, even though the constructors already create it.
        if (this.mDocuments == null) {
            this.mDocuments = new ArrayList<JobDocument>();
        }
        // Each document name is appended to the description after a slash, so "a.pdf" then "b.pdf"
        // gives "/a.pdf/b.pdf". Once the combined text would pass 120 characters, the description
        // stays as it was, but the document is still added.
        String description = ( ( getDescription() != null ) ? getDescription() : "" ) + "/" +
                             document.getName();
        if (description.length() <= 120) {
            setDescription( description );
        }
        return this.mDocuments.add( document );
    }

    /**
     * Get information to be displayed on an important message after the job is finish to be released.
     * 
     * @return Bundle with release user, code, expiration and messages
     */
    public Bundle getReleaseInformation() {
        // Every key is present; values may be null. The general messages list is empty rather than
        // null.
        final Bundle bundle = new Bundle();
        bundle.putString( EXTRA_RELEASE_USER, getReleaseUser() );
        bundle.putString( EXTRA_RELEASE_CODE, getReleaseCode() );
        bundle.putString( EXTRA_RELEASE_EXPIRATION, getReleaseExpiration() );
        bundle.putStringArrayList( EXTRA_GENERAL_MESSAGES, getGeneralMessages() );
        bundle.putString( EXTRA_IMPORTANT_MESSAGE, getImportantMessage() );
        return bundle;
    }

    private String getReleaseUser() {
        String releaseUser = null;
        // An empty user string is treated the same as a missing one.
        if (this.mJob != null &&
            this.mJob.getRelease() != null &&
            this.mJob.getRelease().getUser() != null &&
            this.mJob.getRelease().getUser().getContent() != null &&
            this.mJob.getRelease().getUser().getContent().length() != 0) {
            releaseUser = this.mJob.getRelease().getUser().getContent();
        }
        return releaseUser;
    }

    private String getReleaseCode() {
        String releaseCode = null;
        if (this.mJob != null &&
            this.mJob.getRelease() != null &&
            this.mJob.getRelease().getCode() != null) {
            // This content is not checked for emptiness, unlike the user and expiration.
            releaseCode = this.mJob.getRelease().getCode().getContent();
        }
        return releaseCode;
    }

    private String getReleaseExpiration() {
        String releaseExp = null;
        if (this.mJob != null &&
            this.mJob.getRelease() != null &&
            this.mJob.getRelease().getCode() != null &&
            this.mJob.getRelease().getCode().getExpiration() != null &&
            this.mJob.getRelease().getCode().getExpiration().length() != 0) {
            releaseExp = this.mJob.getRelease().getCode().getExpiration();
        }
        return releaseExp;
    }

    private ArrayList<String> getGeneralMessages() {
        final ArrayList<String> list = new ArrayList<String>();
        if (this.mJob != null &&
            this.mJob.getMessages() != null) {
            list.addAll( this.mJob.getMessages() );
        }
        return list;
    }

    private String getImportantMessage() {
        String impMessage = null;
        if (this.mJob != null &&
            this.mJob.getContent() != null) {
            impMessage = this.mJob.getContent().getMessage();
        }
        return impMessage;
    }

    /**
     * Returns a list of bundles with all the files to be sent to HP Cloud and their status. A bundle will be returned
     * per file with 2 elements: filename (String) and filestatus (String)
     * 
     * @return List of file bundles
     */
    public ArrayList<Bundle> getFiles() {
        final ArrayList<Bundle> bundles = new ArrayList<Bundle>();
        // With no job or no files, this returns an empty list.
        if (this.mJob != null &&
            this.mJob.getContent() != null &&
            this.mJob.getContent().getFiles() != null) {
            for (final File f : this.mJob.getContent().getFiles()) {
                final Bundle bundle = new Bundle();
                bundle.putString( "com.hpeprint.intent.extra.JOB_FILE_NAME", f.getContent() );
                // getFileStatus is not null-checked here, so a file with no status throws.
                bundle.putString( "com.hpeprint.intent.extra.JOB_FILE_STATUS",
                        f.getFileStatus().name() );
                bundles.add( bundle );
            }
        }
        return bundles;
    }

    /**
     * Analyses the files status to determine what is the final status: SUCCESS when all are ACCEPTED, INCOMPLETE
     * otherwise.
     * 
     * @return Name of the resulting {@link PrintJobStatus}
     */
    public String getSuccessResult() {
        // An empty file list counts as SUCCESS.
        boolean allSuccess = true;
        final ArrayList<Bundle> files = getFiles();
        String status;
        for (final Bundle bundle : files) {
            status = bundle.getString( "com.hpeprint.intent.extra.JOB_FILE_STATUS" );
            // valueOf throws if the stored name is not a FileStatus constant.
            if (File.FileStatus.valueOf( status ) != File.FileStatus.ACCEPTED) {
                allSuccess = false;
                break;
            }
        }
        return ( allSuccess ) ? PrintJobStatus.SUCCESS.name() : PrintJobStatus.INCOMPLETE.name();
    }

    /*
     * ***************************************
     * METHODS
     * ***************************************
     */

    /**
     * Creates job
     * @return true if job was successfully created
     * @param intentId The intent id to identify this job;
     */
    public boolean create(final int intentId) {
        this.mIntentId = intentId;
        // Overwrites any previous job with the handler result, which may be null.
        this.mJob = this.mHandler.createJob( this.mRequestData, this.mDocuments );
        return ( this.mJob != null );
    }

    /**
     * Upload job data
     * @return true if job data was uploaded
     */
    public boolean uploadData() {
        // On failure mJob becomes null, so later calls such as getId return null.
        this.mJob = this.mHandler.uploadJobData( this );
        final boolean result = ( this.mJob != null );
        if (result) {
            // broadcast an intent with the finished upload data
            final Intent intent = new Intent( PplPrintService.UPLOAD_FINISHED_ACTION );
            intent.putExtra( "com.hpeprint.intent.extra.JOB_ID", this.mIntentId );
            EprintApplication.getAppContext().sendBroadcast( intent );
        }
        return result;
    }

    /**
     * Upload job data and start job
     * @return true if job data was uploaded and start was successful
     */
    public boolean uploadDataAndStart() {
        // Short-circuits, so start runs only if the upload succeeded.
        return ( uploadData() && start() );
    }

    /**
     * Start job
     * @return true if job was successfully started
     */
    public boolean start() {
        this.mJob = this.mHandler.startJob( getId() );
        return ( this.mJob != null );
    }

    /**
     * Query job status
     * @return Job status
     */
    public JobStatus queryStatus() {
        this.mJob = this.mHandler.monitorJob( getId() );
        return ( ( this.mJob == null ) || ( this.mJob.getStatus() == null ) ) ? null
                : this.mJob.getStatus().getJobStatus();
    }

    /**
     * Submit job to print
     * @param jobId The id of this job;
     * @return true if job could be created, data uploaded and started and the final status is READY
     */
    public boolean submit(final int jobId) {
        // Create, upload and start run in order; each step needs the job from the one before.
        return ( create( jobId ) && uploadData() ) ? startAndMonitor() : false;
    }

    /**
     * Start job and watch its status, until it goes to READY or fails.
     * 
     * @return true if the job ended up READY
     */
    private boolean startAndMonitor() {
        boolean result = false;

        ////////////////////////////////////
        // start job
        ////////////////////////////////////

        boolean jobStarted = start();
        if (jobStarted) {
            // Assumes a successful start returns a job with a non-null status.
            JobStatus jobStatus = this.mJob.getStatus().getJobStatus();
            if (jobStatus == JobStatus.PROCESSING) {
                // we will check the status up to 20 times
                int numberOfPolls = 0;
                // Polls immediately with no delay, at most 20 times. If the job is still
                // PROCESSING after that, the result is false.
                while ((jobStatus == JobStatus.PROCESSING) &&
                       (numberOfPolls < 20)) {
                    numberOfPolls++;
                    // log the polling attempt
                    Log.d( TAG, "Job still processing. Polling its state (" + numberOfPolls + ")" );

                    // update job information
                    this.mJob = this.mHandler.monitorJob( getId() );

                    // get new status
                    jobStatus = ( ( this.mJob == null ) || ( this.mJob.getStatus() == null ) ) ? null
                            : this.mJob.getStatus().getJobStatus();
                }

            }
            // show final status
            Log.d( TAG, "Job status polling finished. Status: " +
                        ( ( jobStatus != null ) ? jobStatus.name() : null ) );

            // check if the job was successfully started and is READY to print
            if (jobStatus == JobStatus.READY) {
                result = true;
            }

        }
        return result;
    }

    /**
     * Cancel job
     * @return true if job was successfully canceled
     */
    public boolean cancel() {
        // Without a created job there is nothing to cancel, so this returns false without calling
        // the handler.
        return ( this.mJob == null ) ? false : this.mHandler.cancelJob( getId() );
    }
}
