package com.hp.android.print.job;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.utils.LooperFactory;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.cloud.data.job.JobRequest;
import com.hp.eprint.cloud.data.job.JobState;
import com.hp.eprint.cloud.data.job.PrintJob;
import com.hp.eprint.cloud.data.job.PrintJobDocument;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Print service that submits jobs to the cloud on a handler thread and reports results through
 * broadcasts and reply messages. The counters and the current submission are static, so they are
 * shared by every instance of the service in the process.
 */
public class CloudPrintService extends PrintService {
    public static final int RESULT_CODE = 1946157067;

    private static final String logTag = CloudPrintService.class.getName();
    private static final String classNameSuffix = '$' + CloudPrintService.class.getSimpleName();
    private static final String packageName = CloudPrintService.class.getName();

    public static final String GET_JOB_STATUS_ACTION = packageName + ".action.GET_JOB_STATUS";

    /**
     * startCounter is changed only in synchronized methods, but queuedJobCount is changed without
     * locking, so it must only be touched from one thread at a time.
     */
    private static int startCounter, queuedJobCount;
    /**
     * Holds the submission in flight so the cancel and clear-queue handlers can abort it. It is
     * null whenever no job is being submitted.
     */
    private static JobSubmitter currentSubmission;

    private SubmitHandler submitHandler = new SubmitHandler(this);
    private CancelHandler cancelHandler = new CancelHandler(this);
    /**
     * The clear-queue handler is handed the '$'-prefixed class name as its tag, and the handler
     * appends its own '$'-name to it.
     */
    private ClearQueueHandler clearQueueHandler = new ClearQueueHandler(this, classNameSuffix);
    private StatusHandler statusHandler = new StatusHandler(this);
    private CloudJobStore fileCollector = new CloudJobStore(this);

    /**
     * Post a status check for a job that has just been submitted
     *
     * @param start The initial start intent
     * @param startId The start ID handed to the service by Android
     */
    private void startPrintJob(Intent start, int startId) {
        // arg1 carries the start ID, and obj carries the intent that holds the status URL read by
        // StatusHandler.
        Message message = statusHandler.obtainMessage(0, startId, 0, start);
        statusHandler.sendMessage(message);
    }

    @Override
    protected PrintHandler createPrintHandler() {
        return submitHandler;
    }

    @Override
    protected synchronized void markStartIdDone(int startIdCount) {
        // The counter update is not atomic, so this method is synchronized
        startCounter -= startIdCount;
        Logger.info(logTag, "Decremented start counter by " + startIdCount + ". New value: " + startCounter);
    }

    @Override
    protected PrintService.CancelHandler createCancelHandler() {
        return cancelHandler;
    }

    @Override
    protected void adjustQueueCount(int jobsHandled) {
        // Called by the clear-queue handler with the full queue size, so this is expected to bring
        // the count back to zero.
        queuedJobCount -= jobsHandled;
        Logger.info(logTag, "Decremented queued job counter by " + jobsHandled + ". New value: " + queuedJobCount);
    }

    @Override
    protected ResetJobDataHandler createOldJobsHandler() {
        return clearQueueHandler;
    }

    @Override
    protected JobEventHandler createJobStore() {
        return fileCollector;
    }

    @Override
    protected synchronized void ensureInitialized() {
        // Not atomic, so this method is synchronized
        startCounter++;
        Logger.info(logTag, "Incremented start counter. New value: " + startCounter);
    }

    @Override
    protected synchronized int getStartIdCount() {
        return startCounter;
    }

    @Override
    protected String getJobStatusString() {
        // The status string reported by this service is always the OPENED state name.
        return JobState.OPENED.name();
    }

    @Override
    protected void prepareForPrint() {
        queuedJobCount++;
        Logger.info(logTag, "Incremented queued job counter. New value: " + queuedJobCount);
    }

    @Override
    protected int getQueueSize() {
        return queuedJobCount;
    }

    @Override
    public void onDestroy() {
        // Shut down the status handler thread
        statusHandler.removeCallbacksAndMessages(null);
        statusHandler.getLooper().quit();
        statusHandler = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Let the parent class handle print and cancel operations. If it does not recognize
        // these actions as commands that it knows how to process, then we can handle them
        if (!handleStart(intent, startId)) {
            // Check for other print service specific commands
            String action = (intent == null) ? null : intent.getAction();
            if (GET_JOB_STATUS_ACTION.equals(action)) {
                startPrintJob(intent, startId);
            }
        }
        // START_NOT_STICKY means the service is not restarted with a null intent after it is
        // killed.
        return START_NOT_STICKY;
    }

    /**
     * Runs the print job submission in the background since it is
     * a blocking operation
     */
    private static final class SubmitTask extends AsyncTask<Object, Void, String> {
        /**
         * Runs the blocking calls to submit the print job
         *
         * @param args The arguments passed to the AsyncTask
         * @return The status URL, or null if the print job was not successfully created or started
         */
        protected String submitJob(Object... args) {
            // args is always (job, previewUrl), and exactly one of them is non-null, depending on
            // which JobSubmitter constructor was used.
            final PrintJob job = (PrintJob) args[0];
            final String jobUri = (String) args[1];

            String resultUri = null;

            if (job != null) {
                // Create the job, upload its data and start it
                boolean successfulCreate = isCancelled() ? true : job.create();
                // isCancelled is checked again after each blocking step. Whichever step follows a
                // cancel is skipped, and the job is cancelled on the server instead.
                if (!isCancelled() && successfulCreate) {
                    boolean successfulUpload = job.uploadData();
                    if (!isCancelled() && successfulUpload) {
                        boolean successfulStart = job.start();
                        if (!isCancelled() && successfulStart) {
                            // Pass back the URL that can be used to poll for status
                            resultUri = job.getStatusUrl();
                        } else {
                            job.cancel();
                        }
                    } else {
                        job.cancel();
                    }
                } else {
                    job.cancel();
                }
            } else if (!isCancelled()) {
                // With a preview URL there is nothing to create or upload, so the job is only
                // started.
                resultUri = PrintJob.start(jobUri);
            }

            return resultUri;
        }

        @Override
        protected String doInBackground(Object... args) {
            return submitJob(args);
        }
    }

    /**
     * Designates an object to submit a print job in a background thread and
     * receive the result when it is finished. This object can cancel the
     * print job at any time
     */
    private static final class JobSubmitter {
        private PrintJob job;
        private String previewUrl;
        private SubmitTask task;

        /**
         * Constructor
         *
         * @param job The print job to submit
         * @param replyTo Not used
         */
        public JobSubmitter(final PrintJob job, Messenger replyTo) {
            // Keep a reference to the PrintJob object so that it can be canceled on the server
            this.job = job;
            this.task = new SubmitTask();
        }

        /**
         * Constructor
         *
         * @param previewUrl The start URL of a previously previewed job
         * @param replyTo Not used
         */
        public JobSubmitter(final String previewUrl, Messenger replyTo) {
            this.previewUrl = previewUrl;
            this.task = new SubmitTask();
        }

        /**
         * Blocks until the job submission is complete
         *
         * @return The status http endpoint where the caller can poll for job status
         * @throws InterruptedException If the waiting thread is interrupted
         * @throws ExecutionException If the submission failed
         */
        public String awaitResult() throws InterruptedException, ExecutionException {
            // This blocks the calling handler thread until the background submission finishes.
            // cancel(true) on the task makes get() throw CancellationException, which processJob
            // catches as an ordinary error.
            return task.execute(job, previewUrl).get();
        }

        /**
         * Cancels the job if it is currently in progress
         */
        public void cancel() {
            // The server-side cancel is a blocking network call, so it runs in its own AsyncTask
            // instead of on the caller's thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... unused) {
                    if (job != null) {
                        job.cancel();
                    }
                    return null;
                }
            }.execute((Void[]) null);
            // Passing true interrupts the blocking submission thread and also unblocks the get()
            // in awaitResult.
            task.cancel(true);
        }
    }

    /**
     * Handles status messages for each job it receives
     */
    private static final class StatusHandler extends BaseServiceHandler {
        public StatusHandler(CloudPrintService service) {
            // A dedicated thread handles the status calls since they are blocking
            super(service, LooperFactory.createLooper('$' + StatusHandler.class.getSimpleName()));
        }

        @Override
        public void handleMessage(Message msg) {
            // The service is reached through a weak reference. If the service has already been
            // collected, this is null and the calls below throw.
            final CloudPrintService service = (CloudPrintService) serviceRef.get();
            final Intent start = (Intent) msg.obj;

            int jobId = start.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
            // Get the status url endpoint from the status update request
            String statusUrl = start.getStringExtra(PrintJob.EXTRA_STATUS_URL);

            final Intent finished = new Intent();
            finished.putExtra("com.hpeprint.intent.extra.JOB_ID", jobId);

            // This call blocks, which is why the handler runs on its own looper.
            final JobState finalState = PrintJob.getStatus(statusUrl);
            if(JobState.isFinished(finalState)) {
                finished.setAction("com.hpeprint.intent.action.JOB_COMPLETED");
                finished.putExtra("com.hpeprint.intent.extra.JOB_STATUS", finalState.name());
                finished.putExtra(PrintJob.EXTRA_STATUS_URL, statusUrl);
                // Look at the converted files from this job at the same time
                final ArrayList<Bundle> convertedFiles = service.fileCollector.updateJobAndFiles(finished);
                if(convertedFiles != null) {
                    finished.putExtra("com.hpeprint.intent.extra.JOB_FILES", convertedFiles);
                }
            } else {
                finished.setAction("com.hpeprint.intent.action.JOB_NOT_COMPLETED");
            }
            // A broadcast is sent for every status request, with either the completed or the
            // not-completed action.
            service.sendBroadcast(finished);

            // Each finished request gives the service a chance to stop once nothing remains
            // queued.
            service.stopIfIdle();
        }
    }

    /**
     * Clears out all queued and in-progress jobs
     */
    private static final class ClearQueueHandler extends ResetJobDataHandler {
        public ClearQueueHandler(final CloudPrintService service, String packageTag) {
            super(service, packageTag + '$' + ClearQueueHandler.class.getSimpleName());
        }

        @Override
        protected void processMessage(Message msg) {
            PrintService service = serviceRef.get();

            int queueSize = service.getQueueSize();

            Logger.info(serviceClassName, "There are " + queueSize + " queued jobs which will be removed");

            // This will have the effect of clearing the queue
            final PrintHandler jobQueue = service.createPrintHandler();
            jobQueue.removeCallbacksAndMessages(null);

            // Cancel all jobs in progress
            final JobSubmitter submission = currentSubmission;
            if(submission != null) {
                submission.cancel();
            }

            final JobEventHandler jobStore = service.createJobStore();
            final Intent wontProcess = (Intent) msg.obj;
            // A notification is only sent when jobs were removed.
            int jobCount = jobStore.resetJobData(wontProcess);
            if(jobCount > 0) {
                service.sendJobNotification(jobCount);
            }

            // Both counters are lowered by the number of dropped jobs, so stopIfIdle can see the
            // service as idle. With an empty queue, nothing is adjusted.
            if(queueSize > 0) {
                service.adjustQueueCount(queueSize);
                service.markStartIdDone(queueSize);
            }

            // Stop this service if the service is idle
            service.stopIfIdle();
        }
    }

    /**
     * Handles the cancel request and terminates the job immediately
     */
    private static final class CancelHandler extends PrintService.CancelHandler {

        public CancelHandler(CloudPrintService service) {
            super(service, classNameSuffix);
        }

        @Override
        protected void processMessage(Message msg) {
            PrintService service = serviceRef.get();
            final Intent cancel = (Intent) msg.obj;
            int jobId = cancel.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
            String uri = cancel.getStringExtra(PrintJob.EXTRA_CANCEL_URL);
            // Without a cancel url the job submission is still underway
            if(uri == null) {
                Logger.info(serviceClassName, "Job id " + jobId + " is currently in progress and will be canceled");
                final JobSubmitter submission = currentSubmission;
                if(submission != null) {
                    submission.cancel();
                    final JobEventHandler store = service.createJobStore();
                    store.deleteJob(cancel);
                    service.clearNotification();
                }
            } else {
                Logger.info(serviceClassName, "Job id " + jobId + " will be canceled on the server side");
                // Otherwise this job is on the server and we have to cancel the job directly
                int jobStatus = 1946157062;
                final Intent update = new Intent();
                update.putExtra("com.hpeprint.intent.extra.JOB_ID", jobId);
                // Do the call to the server to cancel the job
                if(PrintJob.cancel(uri)) {
                    final JobEventHandler intentHandler = service.createJobStore();
                    intentHandler.deleteJob(cancel);
                    service.clearNotification();
                } else {
                    jobStatus = 1946157067;
                    // Report the job's current state instead
                    JobState recentStatus = PrintJob.getStatus(cancel.getStringExtra(PrintJob.EXTRA_STATUS_URL));
                    if(recentStatus != null) {
                        update.putExtra("com.hpeprint.intent.extra.JOB_STATUS", recentStatus.name());
                        // Look at the converted files from this job
                        final ArrayList<Bundle> convertedFiles = ((CloudPrintService) service).fileCollector.updateJobAndFiles(update);
                        if(convertedFiles != null) {
                            update.putExtra("com.hpeprint.intent.extra.JOB_FILES", convertedFiles);
                        }

                    }
                }
                // Send back a reply to the intent receiver regardless of what happens
                PrintService.sendReply((Messenger) cancel.getParcelableExtra("org.ralvino.intent.extra.REPLY_TO"), jobStatus, cancel);
            }
            service.stopIfIdle();
        }
    }

    /**
     * Handles the print job submission request and starts the job on the server side
     */
    private static final class SubmitHandler extends PrintHandler {
        public SubmitHandler(CloudPrintService service) {
            super(service, classNameSuffix);
        }

        @Override
        protected boolean validateIntent(Intent pendingIntent) {
            boolean valid = false;
            if(super.validateIntent(pendingIntent)) {
                Bundle attrs = pendingIntent.getExtras();
                // A valid intent must carry the attributes extra, because processJob casts it to
                // PrintJobSettings.
                if(!attrs.containsKey("org.ralvino.intent.extra.ATTRIBUTES")) {
                    Logger.warning(serviceClassName, "Invalid intent for print service: extras bundle with no " +
                    "job attributes");
                } else {
                    valid = true;
                }
            }
            return valid;

        }

        @Override
        protected void processJob(Intent job) {
            final CloudPrintService service = (CloudPrintService) serviceRef.get();

            final Bundle attrs = job.getExtras();

            // Keep the device awake while the job is submitted
            service.acquireWakeLock();

            // A job that was previewed already exists on the server and is started from its start
            // URI without being uploaded again.
            if (attrs.containsKey(JobRequest.EXTRA_PRINT_JOB_START_URI)) {
                Logger.info(serviceClassName, "There is a previous print preview for this job. We'll just start it");
                String startUri = attrs.getString(JobRequest.EXTRA_PRINT_JOB_START_URI);
                currentSubmission = new JobSubmitter(startUri, replyTo);
            } else {
                PrintJobSettings settings = (PrintJobSettings) attrs.getSerializable("org.ralvino.intent.extra.ATTRIBUTES");
                final int copies = settings.getCopies();

                PrintJob printJob = new PrintJob(serviceRef.get().getAccount(), copies);

                printJob.setDeviceUri((Uri) attrs.getParcelable("org.ralvino.intent.extra.PRINTER"));
                printJob.setNumberOfCopies(copies);

                ArrayList<Uri>      dataArray = job.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
                Logger.info(serviceClassName, "::CloudPrintHandler:submit:EXTRA_DATA_ARRAY is: " + dataArray);
                ArrayList<Bundle>   metadataArray = attrs.getParcelableArrayList("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
                Logger.info(serviceClassName, "::CloudPrintHandler:submit:EXTRA_FILE_METADATA_ARRAY is: " + metadataArray);

                for (Uri data : PrintService.getUrisFromIntent(job)) {
                    // Every document gets the same settings, copy count and metadata name. The
                    // per-file metadata array is only logged.
                    PrintJobDocument doc = new PrintJobDocument(data, settings, attrs.getString("com.hpeprint.intent.extra.FILE_METADATA_NAME"));
                    doc.setNumberOfCopies(copies);
                    printJob.addDocument(doc);
                }
                currentSubmission = new JobSubmitter(printJob, replyTo);
            }

            // URL that can be used to poll for the status of the job
            String statusUri = null;
            boolean errorOccurred = false;
            try {
                // This is the static field reached through the instance, the same object assigned
                // above.
                statusUri = service.currentSubmission.awaitResult();
            } catch (Exception e) {
                Logger.info(serviceClassName, "Job submission task interrupted. Message? ", e);
                // A failed or cancelled submission only sends this error result. The status extras
                // below are skipped.
                sendResult(1946157062, job);
                errorOccurred = true;
            }
            // Cleared before the wake lock is released, so a later cancel does not act on a
            // submission that has already finished.
            currentSubmission = null;

            // Release the wake lock whether or not the job is successfully opened
            service.releaseWakeLock(true);

            if(!errorOccurred) {
                // Is the job's data an image?
                job.putExtra("com.hpeprint.intent.extra.JOB_IS_IMAGE", job.getType().startsWith("image"));
                // A null status URL means SubmitTask cancelled the job or one of its steps failed,
                // so it is reported as aborted.
                if(statusUri != null) {
                    // Attach the status url and send back the reference intent
                    job.putExtra("com.hpeprint.intent.extra.JOB_STATUS", JobState.PENDING.name());
                    job.putExtra(PrintJob.EXTRA_STATUS_URL, statusUri);
                    sendResult(1929379841, job);
                } else {
                    // This means the job was aborted
                    job.putExtra("com.hpeprint.intent.extra.JOB_STATUS", JobState.ABORTED.name());
                    sendResult(1946157060, job);
                }
            }
        }
    }

    /**
     * A request from the system to invoke this service
     */
    public static class Receiver extends ServiceReceiver {
        @Override
        protected Class<? extends Service> getServiceClass() {
            return CloudPrintService.class;
        }
    }
}
