/*
 * A started service that submits print jobs through handler objects it hands to the PrintService
 * base class. It keeps start and queued-job counts in static fields. SubmitJobHandler builds a
 * JobData from each intent, waits on a JobStatusPollTask that sends the job and polls its status,
 * and replies with one of three result codes. The running submission sits in the static
 * currentJob, so the cancel and reset handlers and the upload broadcast receivers can reach it
 * from other threads. Print actions register the three upload receivers, which forward progress to
 * the submitting client's messenger; onDestroy unregisters them.
 */
package com.hp.android.print.job;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.ppl.data.job.File;
import com.hp.eprint.ppl.data.job.JobData;
import com.hp.eprint.ppl.data.job.JobStatus2;
import com.hp.eprint.ppl.data.job.PrintDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class PplPrintService extends PrintService {

    private static final String TAG = PplPrintService.class.getName();
    /**
     * Passed to each handler's base constructor; QueuedJobsHandler appends its own simple name,
     * giving "$PplPrintService$QueuedJobsHandler".
     */
    private static final String HANDLER_NAME_SUFFIX = "$" + PplPrintService.class.getSimpleName();
    private static final String PACKAGE_NAME = PplPrintService.class.getPackage().getName();
    /**
     * Upper bound on status fetches after the first one, so at most 151 fetches happen in all; a
     * job still processing after that does not count as ready.
     */
    private static final int POLL_LIMIT = 150;

    /**
     * Broadcast actions relayed to the submitting client while a job runs; each carries a job id
     * plus, for started and progress, a size or sent-bytes extra.
     */
    public static final String UPLOAD_STARTED_ACTION = PACKAGE_NAME + ".action.UPLOAD_STARTED";
    public static final String UPLOAD_PROGRESS_ACTION = PACKAGE_NAME + ".action.UPLOAD_PROGRESS_CHANGED";
    public static final String UPLOAD_FINISHED_ACTION = PACKAGE_NAME + ".action.UPLOAD_FINISHED";
    public static final String TOTAL_SIZE_EXTRA = PACKAGE_NAME + ".extra.JOB_TOTAL_SIZE";
    public static final String TOTAL_SENT_EXTRA = PACKAGE_NAME + ".extra.JOB_TOTAL_SENT";
    
    /**
     * Each create* override returns one of these same instances, so the base class sees a single
     * handler of each kind for the service's lifetime.
     */
    private PrintHandler submitHandler = new SubmitJobHandler(this);
    private CancelHandler inProgressCancelHandler = new InProgressCancelHandler(this);
    private ResetJobDataHandler queuedJobsHandler = new QueuedJobsHandler(this, HANDLER_NAME_SUFFIX);
    private JobEventHandler jobQueue = new PrintJobStore(this);
    /**
     * Static, so shared by every instance in the process. ensureInitialized increments the start
     * count and markStartIdDone lowers it; prepareForPrint increments the queued count and
     * adjustQueueCount lowers it.
     */
    private static int startCounter = 0;
    private static int queuedCounter = 0;
    /**
     * Set by the submit handler while a job runs. The readers copy it into a local variable before
     * checking it for null, so a reset to null between the check and the use cannot affect them.
     */
    private static JobSubmission currentJob = null;
    
    private UploadStartedReceiver uploadStartedReceiver = new UploadStartedReceiver();
    private UploadProgressReceiver uploadProgressReceiver = new UploadProgressReceiver();
    private UploadFinishedReceiver uploadFinishedReceiver = new UploadFinishedReceiver();
    
    private final void registerUploadReceivers() {
        registerReceiver (uploadStartedReceiver, new IntentFilter(UPLOAD_STARTED_ACTION));
        registerReceiver (uploadProgressReceiver, new IntentFilter(UPLOAD_PROGRESS_ACTION));
        registerReceiver (uploadFinishedReceiver, new IntentFilter(UPLOAD_FINISHED_ACTION));
    }
    
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * each call is guarded separately so onDestroy works even when no print action ever arrived.
     */
    private final void unregisterUploadReceivers() {
        try {
            unregisterReceiver(uploadStartedReceiver);
        } catch (final IllegalArgumentException e) {
            //do nothing
        }
        try {
            unregisterReceiver(uploadProgressReceiver);
        } catch (final IllegalArgumentException e) {
            //do nothing
        }
        try {
            unregisterReceiver(uploadFinishedReceiver);
        } catch (final IllegalArgumentException e) {
            //do nothing
        }
    }
    
    @Override
    protected PrintHandler createPrintHandler() {
        return submitHandler;
    }
    
    @Override
    protected synchronized void markStartIdDone(final int jobCount) {
        // Subtracts a whole batch; for example, a reset that discards 3 queued jobs lowers the
        // count by 3.
        startCounter -= jobCount;
        Logger.info(TAG, "Decremented start counter by " + jobCount + ". New value: " + startCounter);
    }

    @Override
    protected CancelHandler createCancelHandler() {
        return inProgressCancelHandler;
    }

    @Override
    protected void adjustQueueCount(final int queueCount) {
        queuedCounter -= queueCount;
        Logger.info(TAG, "Decremented queued job counter by " + queueCount + ". New value: " + queuedCounter);
        
    }
    
    @Override
    protected ResetJobDataHandler createOldJobsHandler() {
        return queuedJobsHandler;
    }

    @Override
    protected JobEventHandler createJobStore() {
        return jobQueue;
    }

    @Override
    protected synchronized void ensureInitialized() {
        startCounter++;
        Logger.info(TAG, "Incremented start counter. New value: " + startCounter);
    }

    @Override
    protected synchronized int getStartIdCount() {
        return startCounter;
    }

    @Override
    protected String getJobStatusString() {
        // Status name the base class gets for a newly started job.
        return PrintJobStatus.PROCESSING.name();
    }

    @Override
    protected void prepareForPrint() {
        queuedCounter++;
        Logger.info(TAG, "Incremented queued job counter. New value: " + queuedCounter);
    }
    
    @Override
    protected int getQueueSize() {
        return queuedCounter;
    }
    
    @Override
    public void onDestroy () {
        unregisterUploadReceivers();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        
        // Null intents are ignored; START_NOT_STICKY keeps the system from restarting the service
        // with a null intent after it is killed.
        if (intent != null) {
            // Only the single-print and multi-print actions register the upload receivers; every
            // non-null intent still goes to handleStart.
            if ("org.ralvino.intent.action.PRINT".equals(intent.getAction()) || "org.ralvino.intent.action.PRINT_MULTIPLE".equals(intent.getAction())) {
                registerUploadReceivers();
            }
            handleStart(intent, startId);
        }
        
        return Service.START_NOT_STICKY;
    }
    
    private static final class SubmitJobHandler extends PrintHandler {
        public SubmitJobHandler(final PplPrintService service) {
            super(service, HANDLER_NAME_SUFFIX);
        }

        @Override
        protected void processJob(final Intent jobIntent) {
            
            final PplPrintService refService = (PplPrintService) serviceRef.get();
            // The wake lock is held for the whole blocking submission and released after it,
            // whether the submission succeeded, failed or threw.
            refService.acquireWakeLock();
            
            // The job is built for the printer URI extra and the service account, with one
            // PrintDocument added per URI taken from the intent.
            final JobData jobData =new JobData((Uri) jobIntent.getParcelableExtra("org.ralvino.intent.extra.PRINTER"),serviceRef.get().getAccount());
            final List<Uri> uris = getUrisFromIntent(jobIntent);
            for (final Uri uri: uris) {
                jobData.addDocument(new PrintDocument(uri));
            }
            
            // The job id defaults to 0 when missing; upload receivers use it to match broadcasts
            // to this submission.
            final int jobId = jobIntent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
            
            currentJob = new JobSubmission(jobData, jobId, replyTo);
            boolean jobSubmitSuccessful = false;
            boolean jobAbortedWithError = false;
            try {
                // submit blocks this handler's thread until the poll task finishes. Any exception,
                // including interruption or the CancellationException that get throws for a
                // cancelled task, sends the error result code with no job or file bundles.
                jobSubmitSuccessful = currentJob.submit();
            } catch (final Exception e) {
                jobAbortedWithError = true;
                Logger.info(serviceClassName, "Job submission task interrupted. Message? ", e);
                sendResult(1946157062, jobIntent);
            }
            
            // Cleared before replying, so cancel and upload messages arriving from now on find no
            // running job.
            currentJob = null;
            refService.releaseWakeLock(true);
                
            if (!jobAbortedWithError) {
                if (jobSubmitSuccessful) {
                    // On success, the reply carries the job bundle, its file bundles and the job's
                    // own status name.
                    jobIntent.putExtra(JobData.EXTRA_JOB_BUNDLE, jobData.toBundle());
                    jobIntent.putParcelableArrayListExtra("com.hpeprint.intent.extra.JOB_FILES", 
                            jobData.getFileBundles());
    
                    jobIntent.putExtra("com.hpeprint.intent.extra.JOB_STATUS", jobData.getStatusName());
                    sendResult(1929379841, jobIntent);
                // else printing failed
                } else {
                    // On failure, builds one DENIED file bundle per URI, named by its last path
                    // segment, using the keys that PplJobDetailsActivity.addFileRows reads, and
                    // marks the job FAIL.
                    final List<Bundle> files = new ArrayList<Bundle>();
                    for (final Uri uri : uris) {
                        final Bundle file = new Bundle();
                        file.putString("com.hpeprint.intent.extra.JOB_FILE_NAME", uri.getLastPathSegment());
                        file.putString("com.hpeprint.intent.extra.JOB_FILE_STATUS", File.FileStatus.DENIED.name());
                        files.add(file);
                    }
                    jobIntent.putParcelableArrayListExtra("com.hpeprint.intent.extra.JOB_FILES", 
                            new ArrayList<Parcelable>(files));
                    jobIntent.putExtra("com.hpeprint.intent.extra.JOB_STATUS", PrintJobStatus.FAIL.name());
                    sendResult(1946157060, jobIntent);
                }
            }
        }
    }
    
    private static final class InProgressCancelHandler extends CancelHandler {

        public InProgressCancelHandler(final PrintService service) {
            super(service, HANDLER_NAME_SUFFIX);
        }

        @Override
        protected void processMessage(final Message msg) {
            final PrintService refService = serviceRef.get();
            final Intent jobIntent = (Intent) msg.obj;
            final int jobId = jobIntent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
            Logger.info(serviceClassName, "Job id " + jobId + " is currently in progress and will be canceled");
            final JobSubmission job = currentJob;
            // Acts only while a submission runs: it cancels it, deletes the stored job and clears
            // the notification. stopIfIdle runs either way.
            if (job != null) {
                job.cancel();
                refService.createJobStore().deleteJob(jobIntent);
                refService.clearNotification();
            }
            refService.stopIfIdle();
        }        
    }
    
    private static final class JobSubmission {
        
        private JobStatusPollTask pollTask;
        private JobData job;
        private int jobId;
        private Messenger messenger;
        
        
        public JobSubmission (final JobData jobData, final int jobId, final Messenger messenger) {
            this.job = jobData;
            this.jobId = jobId;
            this.pollTask = new JobStatusPollTask();
            this.messenger = messenger;
        }
                
        
        public boolean submit() throws InterruptedException, ExecutionException {
            // Each JobSubmission owns one AsyncTask, which can execute only once, so submit may be
            // called once per instance; get blocks the caller until doInBackground returns.
            return pollTask.execute(job, jobId).get();
        }
        
        public void cancel() {
            // job.cancel runs on a background AsyncTask rather than the caller's thread.
            // pollTask.cancel(true) then marks the poll task cancelled and interrupts it, and its
            // loop checks that flag.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {
                    job.cancel();
                    return null;
                }
            }.execute();
            pollTask.cancel(true);
        }
        
        /**
         * Returns the job ID.
         * 
         * @return the job ID for this job
         */
        public int getJobId () {
            return jobId;
        }
        
        /**
         * Returns the messenger for this job. Used to send progress and/or result replies.
         * 
         * @return the messenger for this job
         */
        public Messenger getMessenger() {
            return messenger;
        }
    }
    
    /**
     * Sends a job and polls its state while it is still processing.
     */
    private static final class JobStatusPollTask extends AsyncTask<Object, Void, Boolean> {
        
        /**
         * Polls for job status.
         * 
         * @param params params[0] -> job data; params[1] job id (an integer)
         * @return true if the job ended up ready, false otherwise
         */
        @Override
        protected Boolean doInBackground(final Object... params) {
            boolean waitedSuccessfully = false;
            final JobData jobData =(JobData)params[0];
            
            // params[1] is parsed from its string form, so an Integer job id works. If the task
            // was already cancelled, send is skipped, and the cancel branch below still sets the
            // result to false.
            waitedSuccessfully = isCancelled() ? true : jobData.send(Integer.parseInt(params[1].toString()));
            
            // Cancellation observed after send calls jobData.cancel and reports failure.
            if (isCancelled()) {
                jobData.cancel();
                waitedSuccessfully = false;
            } else if (waitedSuccessfully && jobData.isSubmitted()) {
                JobStatus2 status = jobData.fetchStatus();
                int numberOfPolls = 0;
                // Keeps fetching while the status is PROCESSING and the task is not cancelled; for
                // example, a job that stays PROCESSING stops after 150 extra fetches.
                while (!isCancelled() && status == JobStatus2.PROCESSING && numberOfPolls < POLL_LIMIT) {
                    numberOfPolls++;
                    Logger.info(TAG, "Job still processing. Polling its state (" + numberOfPolls + ")");
                    status = jobData.fetchStatus();
                }
                
                if (isCancelled()) {
                    Logger.info(TAG, "Job canceled during state polling");
                    waitedSuccessfully = false;
                } else {
                    Logger.info(TAG, "Job status polling finished. Status: " + (status != null ? status.name() : "null"));
                    // Only READY counts as success; a job still PROCESSING at the limit, or a null
                    // status, returns false.
                    waitedSuccessfully = status == JobStatus2.READY;
                }
            } else {
                // A failed send or a job that was not submitted skips polling and returns false.
                waitedSuccessfully = false;
            }
            return waitedSuccessfully;   
        } 
    }
    
    private static final class QueuedJobsHandler extends ResetJobDataHandler {
        public QueuedJobsHandler(final PplPrintService service,final String serviceClassName) {
            super(service, serviceClassName + "$" + QueuedJobsHandler.class.getSimpleName());
        }

        @Override
        protected void processMessage(final Message msg) {
            final PrintService refService = serviceRef.get();
            
            // The queue size is read before anything is cleared, so the counters below can be
            // lowered by the number of jobs discarded.
            final int numberOfQueuedJobs = refService.getQueueSize();
            Logger.info(serviceClassName, "There are " + numberOfQueuedJobs + " queued jobs which will be removed");
            // Drops every pending message on the submit handler, so queued jobs never start; only
            // the job already running needs an explicit cancel.
            refService.createPrintHandler().removeCallbacksAndMessages(null);
            
            final JobSubmission job = currentJob;
            if (job != null) {
                job.cancel();
            }
            final int numberOfStoredJobsRemoved = refService.createJobStore().resetJobData((Intent)msg.obj);
            if (numberOfStoredJobsRemoved > 0) {
                refService.sendJobNotification(numberOfStoredJobsRemoved);
            }
            // The queued and start counts are lowered together by the same number, since each
            // discarded job had raised both.
            if (numberOfQueuedJobs > 0) {
                refService.adjustQueueCount(numberOfQueuedJobs);
                refService.markStartIdDone(numberOfQueuedJobs);
            }
            refService.stopIfIdle();
        }
    }
    
    private final class UploadStartedReceiver extends UploadReceiver {

        @Override
        protected int getMessageWhat() {
            // The what code sent to the job's messenger for the upload-started broadcast, whose
            // amount is the total size.
            return 1929379844;
        }

        @Override
        protected String getExtraName() {
            return TOTAL_SIZE_EXTRA;
        }
    }
    
    private final class UploadProgressReceiver extends UploadReceiver {

        @Override
        protected int getMessageWhat() {
            // The what code sent for each upload-progress broadcast, whose amount is the total
            // sent so far.
            return 1929379845;
        }

        @Override
        protected String getExtraName() {
            return TOTAL_SENT_EXTRA;
        }
    }
    
    private final class UploadFinishedReceiver extends UploadReceiver {

        @Override
        protected int getMessageWhat() {
            // The what code sent for the upload-finished broadcast.
            return 1929379846;
        }

        @Override
        protected String getExtraName() {
            return "";
        }
        
    }
    
    private abstract class UploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Forwards the broadcast only when its job id matches the running submission;
            // broadcasts for other jobs, or when no job runs, are dropped. A missing amount
            // defaults to 0.
            final int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
            final long amount = intent.getLongExtra(getExtraName(), 0);
            
            final Bundle bundle = new Bundle();
            bundle.putLong(getExtraName(), amount);
            
            final JobSubmission job = currentJob;
            if (job != null && job.getJobId() == jobId) {
                sendReplyWithBundle(job.getMessenger(), getMessageWhat(), bundle);            
            }
        }
        
        protected abstract int getMessageWhat();
        protected abstract String getExtraName();
    }
    
    public static class Receiver extends ServiceReceiver {
        @Override
        protected Class<? extends Service> getServiceClass() {
            // Gives ServiceReceiver this service class as the one to start.
            return PplPrintService.class;
        }
        
    }
}
