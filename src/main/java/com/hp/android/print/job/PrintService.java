/*
 * Runs print-job requests as an Android started service. handleStart reads each Intent's action
 * and posts the request as a Message to a handler that has its own named Looper. Print requests
 * first lock their files and may go through a ContentPreprocessor. They are then stamped, inserted
 * in the job store and queued on the print handler, with the job id as the message code. The
 * job-store handlers and the reset handler end by calling stopIfIdle, which counts a start id done
 * and stops the service once the subclass reports none left. Subclasses supply the counters, the
 * job store and the print, cancel and reset handlers, and replies go back through the Messenger
 * carried in the request.
 */
package com.hp.android.print.job;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.file.IntelligentFileDeletion;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.LooperFactory;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.ObjectStorage;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.utils.WakeLockHelper;
import com.hp.eprint.client.AuthAccount;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public abstract class PrintService extends Service {
    private static final String TAG = PrintService.class.getName();
    /**
     * With the simple name PrintService this is "$PrintService", so a handler Looper gets a name
     * such as "$PrintService$GetJobsHandler".
     */
    private static final String TAG_SUFFIX = "$" + PrintService.class.getSimpleName();
    /**
     * The print, cancel and reset handlers and jobStore stay null until a start with a non-null
     * action, which is why onDestroy checks each of them for null.
     */
    private PrintHandler printHandler;
    private CancelHandler cancelHandler;
    private ResetJobDataHandler resetJobDataHandler;
    private GetJobsHandler getJobsHandler;
    private DeleteJobHandler deleteJobHandler;
    private DeleteOldJobsHandler deleteOldJobsHandler;
    private MarkDisplayedHandler markDisplayedHandler;
    private MarkViewedHandler markViewedHandler;
    private JobEventHandler jobStore;
    /**
     * Made in onCreate; the acquire and release helpers do nothing while it is null.
     */
    private WakeLockHelper wakeLock;
    /**
     * Printer of the most recent print request; saveLastUsedPrinter stores whatever it holds when
     * a job reports success, including a value left from an earlier request.
     */
    private CombinedPrinter lastPrinter;
    /**
     * Preprocessors that are still running, matched by their processingUuid so that a resent or
     * cancelled request finds the same one.
     */
    private final List<ContentPreprocessor> pendingJobs = new LinkedList<>();

    /**
     * Read by stopIfIdle after it marks a start id done; a result of 0 stops the service.
     */
    protected abstract int getStartIdCount();

    /**
     * Called by stopIfIdle and by releaseCancelledJob, in both cases with the argument 1.
     */
    protected abstract void markStartIdDone(int startId);

    protected abstract int getQueueSize();

    /**
     * Called with 1 when the print handler takes a message and again when cancelJob pulls a queued
     * job.
     */
    protected abstract void adjustQueueCount(int adjustment);

    /**
     * Called after the print message is built and before it is posted.
     */
    protected abstract void prepareForPrint();

    /**
     * Its value goes into each job's JOB_STATUS extra before the job store inserts it.
     */
    protected abstract String getJobStatusString();

    /**
     * Runs first in every handleStart, before the action is checked.
     */
    protected abstract void ensureInitialized();

    /**
     * This and the next three factories are called on every start that carries an action.
     */
    protected abstract PrintHandler createPrintHandler();

    protected abstract CancelHandler createCancelHandler();

    protected abstract ResetJobDataHandler createOldJobsHandler();

    protected abstract JobEventHandler createJobStore();

    protected static boolean isSignedIn() {
        return EprintAccounts.isRegistered(EprintApplication.getAppContext());
    }

    protected static boolean isNetworkReady() {
        Context appContext = EprintApplication.getAppContext();
        // Cloud reachability is only checked when the device is online; offline returns false at
        // once.
        if (NetworkConnectivity.isOnline(appContext) == true) {
            return NetworkConnectivity.isCloudServiceReachable(appContext);
        } else {
            return false;
        }
    }

    /**
     * Runs print messages one at a time on its own Looper; the subclass decides through
     * getResultCode whether a job goes on to processJob.
     */
    protected abstract static class PrintHandler extends BaseServiceHandler {
        /**
         * Set from the first message whose intent carries a reply Messenger, and kept for later
         * messages because it is only filled while null.
         */
        protected Messenger replyTo;

        public PrintHandler(PrintService service, String className) {
            super(service, LooperFactory.createLooper(className + "$" + PrintHandler.class.getSimpleName()));
        }

        protected int getResultCode(Intent data, Messenger replyTo) {
            // The default is the code that handleMessage treats as leave to submit, so a subclass
            // that does not override this always reaches processJob for valid intents.
            return 1929379843;
        }

        /**
         * A job is valid only when it has extras, a printer Uri, and every job file still exists
         * on disk. A failed check returns without sending any reply; the caller then calls
         * stopIfIdle.
         */
        protected boolean validateIntent(Intent pendingIntent) {
            Bundle extras = pendingIntent.getExtras();
            if (extras == null) {
                Logger.warning(serviceClassName, "Invalid intent for print service: extras bundle is null");
                return false;
            }
            Uri printerUri = extras.getParcelable("org.ralvino.intent.extra.PRINTER");
            if (printerUri == null) {
                Logger.warning(serviceClassName, "Invalid intent for print service: extras bundle with no printer information");
                return false;
            }
            for (Uri jobFileUri : PrintUriUtils.getUrisFromIntent(pendingIntent)) {
                // Each Uri is checked as a plain file path; one missing file rejects the whole
                // job.
                if (new File(jobFileUri.getPath()).exists() == false) {
                    Logger.warning(serviceClassName, "One or more job files do not exist anymore");
                    return false;
                }
            }

            return true;
        }

        protected final void sendResult(int resultCode, Intent data) {
            PrintService service = serviceRef.get();
            // Every result except the two special codes updates the job store and sends an ordered
            // broadcast of job completion. The first special code only deletes the job from the job
            // store and clears the notification, and the second does neither.
            if (resultCode != 1946157061 && resultCode != 1946157062) {
                service.jobStore.onJobChanged(data);
                Intent intentBroadcast = new Intent("com.hpeprint.intent.action.JOB_SUBMISSION_COMPLETED");
                intentBroadcast.putExtras(data.getExtras());
                service.sendOrderedBroadcast(intentBroadcast, null);
            } else if (resultCode == 1946157061) {
                service.jobStore.deleteJob(data);
                service.clearNotification();
            }

            // Only this result code records the printer and sends analytics, and these run after
            // the job-store update in the first branch.
            if (resultCode == 1929379841) {
                service.saveLastUsedPrinter();
                new PrintJobAnalytics(data).sendAnalytics();
            }

            int what = resultCode;
            Logger.info(serviceClassName, "::PrintHandler:printJobResponse:Using replyTo=" + replyTo);
            // The reply is sent for every result code, even when neither store branch ran, and
            // stopIfIdle then counts this request done.
            sendReply(replyTo, what, data);
            service.stopIfIdle();
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info(serviceClassName, "::PrintHandler:handleMessage");
            PrintService service = serviceRef.get();
            // The queue count is adjusted before validation, so rejected intents are counted too.
            service.adjustQueueCount(1);
            Intent pendingIntent = (Intent) msg.obj;
            if (replyTo == null) {
                replyTo = (Messenger) pendingIntent.getParcelableExtra("org.ralvino.intent.extra.REPLY_TO");
                Logger.info(serviceClassName, "::PrintHandler:handleMessage:Setting replyTo=" + replyTo);
            }
            if (validateIntent(pendingIntent) == false) {
                service.stopIfIdle();
                return;
            }
            Logger.info(serviceClassName, "::PrintHandler:handleMessage:Message is: " + pendingIntent.getAction() + ", " + DialogUtils.bundleToString(pendingIntent.getExtras()));
            int printJobResponse = getResultCode(pendingIntent, replyTo);
            if (printJobResponse == 1929379843) {
                Logger.info(serviceClassName, "::PrintHandler:handleMessage:Submitting new job using replyTo=" + replyTo);
                // The caller first gets the go-ahead code with the intent, then the subclass
                // processes the job on this handler's thread.
                sendReply(replyTo, printJobResponse, pendingIntent);
                this.processJob(pendingIntent);
            } else if (printJobResponse == 1946157065 ||
                    printJobResponse == 1946157062 ||
                    printJobResponse == 1946157060) {
                // Request was refused: report the job as failed
                sendResult(1946157061, pendingIntent);
            }
        }

        protected abstract void processJob(Intent pendingIntent);
    }

    /**
     * All cancel logic is in the subclass's processMessage; the message carries the cancel intent
     * and its start id in arg1.
     */
    protected abstract static class CancelHandler extends BaseServiceHandler {
        public CancelHandler(PrintService service, String className) {
            super(service, LooperFactory.createLooper(className + "$" + CancelHandler.class.getSimpleName()));
        }

        protected abstract void processMessage(Message msg);

        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    }

    protected static class GetJobsHandler extends BaseServiceHandler {
        public GetJobsHandler(PrintService service, String className) {
            super(service, LooperFactory.createLooper(className + "$" + GetJobsHandler.class.getSimpleName()));
        }

        @Override
        public void handleMessage(Message msg) {
            PrintService service = serviceRef.get();
            // The job store answers the request itself; nothing is sent back through a Messenger
            // here.
            service.jobStore.getJobs((Intent) msg.obj);
            service.stopIfIdle();
        }
    }

    protected static class DeleteJobHandler extends BaseServiceHandler {
        public DeleteJobHandler(PrintService service, String className) {
            super(service, LooperFactory.createLooper(className + "$" + DeleteJobHandler.class.getSimpleName()));
        }

        @Override
        public void handleMessage(Message msg) {
            PrintService service = serviceRef.get();
            // The notification is cleared only when the job store deleted a job.
            if (service.jobStore.deleteJob((Intent) msg.obj) > 0) {
                service.clearNotification();
            }
            service.stopIfIdle();
        }
    }

    protected static class DeleteOldJobsHandler extends BaseServiceHandler {
        public DeleteOldJobsHandler(PrintService service, String className) {
            super(service, LooperFactory.createLooper(className + "$" + DeleteOldJobsHandler.class.getSimpleName()));
        }

        @Override
        public void handleMessage(Message msg) {
            PrintService service = serviceRef.get();
            int jobCount = service.jobStore.deleteOldJobs((Intent) msg.obj);
            if (jobCount > 0) {
                // The job count is passed on so the notification counter drops by that many; zero
                // deletions send nothing.
                service.sendJobNotification(jobCount);
            }
            service.stopIfIdle();
        }
    }

    protected static class ResetJobDataHandler extends BaseServiceHandler {
        public ResetJobDataHandler(PrintService service, String className) {
            super(service, LooperFactory.createLooper(className + "$" + ResetJobDataHandler.class.getSimpleName()));
        }

        /**
         * Kept apart from handleMessage so a subclass can override the reset step while the
         * dispatch stays in place.
         */
        protected void processMessage(Message msg) {
            PrintService service = serviceRef.get();
            int jobCount = service.jobStore.resetJobData((Intent) msg.obj);
            if (jobCount > 0) {
                service.sendJobNotification(jobCount);
            }
            service.stopIfIdle();
        }

        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    }

    protected static class MarkDisplayedHandler extends BaseServiceHandler {
        public MarkDisplayedHandler(PrintService service, String className) {
            super(service, LooperFactory.createLooper(className + "$" + MarkDisplayedHandler.class.getSimpleName()));
        }

        @Override
        public void handleMessage(Message msg) {
            PrintService service = serviceRef.get();
            service.jobStore.markDisplayed((Intent) msg.obj);
            service.stopIfIdle();
        }
    }

    protected static class MarkViewedHandler extends BaseServiceHandler {
        public MarkViewedHandler(PrintService service, String className) {
            super(service, LooperFactory.createLooper(className + "$" + MarkViewedHandler.class.getSimpleName()));
        }

        @Override
        public void handleMessage(Message msg) {
            PrintService service = serviceRef.get();
            service.jobStore.markViewed((Intent) msg.obj);
            service.stopIfIdle();
        }
    }

    /**
     * Holds the service weakly so a queued message does not keep a destroyed service alive.
     */
    protected abstract static class BaseServiceHandler extends Handler {
        /**
         * Static, so every handler shares one value, overwritten by each constructor with the
         * runtime class name of the service.
         */
        protected static String serviceClassName;
        protected final WeakReference<PrintService> serviceRef;

        public BaseServiceHandler(PrintService service, Looper looper) {
            super(looper);
            this.serviceRef = new WeakReference<PrintService>(service);
            serviceClassName = service.getClass().getName();
        }
    }

    protected boolean handleStart(Intent pendingIntent, int startId) {
        Logger.info(TAG, " ::handleStart");
        ensureInitialized();
        // A null intent is treated like an intent with no action.
        String action = (pendingIntent != null) ? pendingIntent.getAction() : null;
        if (action == null) {
            Logger.info(TAG, "Started with no defined action. Quitting");
            stopIfIdle();
            // Returns true so the null-action start counts as handled, after stopIfIdle has
            // already counted its start id done.
            return true;
        }

        // The print, cancel and reset handlers and the job store are fetched again on every start
        // that has an action, not once in onCreate; each subclass returns the same objects, made
        // once per service, so no new Looper is made here.
        printHandler = createPrintHandler();
        cancelHandler = createCancelHandler();
        resetJobDataHandler = createOldJobsHandler();
        jobStore = createJobStore();
        // On Android 13 and later the typed getSerializableExtra is used; older versions only have
        // the untyped call and need a cast. Either way the result is null when the extra is
        // absent.
        // Only print requests set lastPrinter.
        boolean isPrintAction = "org.ralvino.intent.action.PRINT".equals(action) || "org.ralvino.intent.action.PRINT_MULTIPLE".equals(action);
        if (isPrintAction && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            lastPrinter = pendingIntent.getSerializableExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED", CombinedPrinter.class);
        } else if (isPrintAction) {
            lastPrinter = (CombinedPrinter) pendingIntent.getSerializableExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED");
        }
        Logger.info(TAG, "Started with startId " + startId + " and action " + action);

        switch (action) {
            case "org.ralvino.intent.action.PRINT":
            case "org.ralvino.intent.action.PRINT_MULTIPLE":
                startPrintJob(pendingIntent, startId);
                return true;
            case "org.ralvino.intent.action.CANCEL_JOB":
                cancelJob(pendingIntent, startId);
                return true;
            case "org.ralvino.intent.action.GET_JOBS":
                getJobs(pendingIntent, startId);
                return true;
            case "com.hpeprint.intent.action.DELETE_JOB":
                deleteJob(pendingIntent, startId);
                return true;
            case "com.hpeprint.intent.action.DELETE_OLD_JOBS":
                deleteOldJobs(pendingIntent, startId);
                return true;
            case "com.hpeprint.intent.action.RESET_JOB_DATA":
                resetJobData(pendingIntent, startId);
                return true;
            case "com.hpeprint.intent.action.MARK_JOB_AS_DISPLAYED":
                markJobDisplayed(pendingIntent, startId);
                return true;
            case "com.hpeprint.intent.action.MARK_JOB_AS_VIEWED_ON_NOTIFICATION":
                markJobViewed(pendingIntent, startId);
                return true;
            default:
                // Unknown actions return false without calling stopIfIdle, leaving the start id to
                // the caller.
                return false;
        }
    }

    protected static ArrayList<Uri> getUrisFromIntent(Intent pendingIntent) {
        ArrayList<Uri> jobs = new ArrayList<Uri>();
        // Copies the result into a fresh ArrayList the caller can modify.
        jobs.addAll(PrintUriUtils.getUrisFromIntent(pendingIntent));
        return jobs;
    }

    protected static void sendReplyWithBundle(Messenger toReplyTo, int printJobResponse, Bundle data) {
        Logger.info(TAG, "::sendMessage:1");
        if (toReplyTo == null) {
            String msg = "Invalid replyTo";
            Logger.warning(TAG, msg);
            return;
        }

        try {
            // Unlike sendReply, the payload goes in the message's data Bundle, not in obj.
            Message message = Message.obtain(null, printJobResponse);
            message.setData(data);
            toReplyTo.send(message);
        } catch (RemoteException e) {
            // A failed send is only logged; the caller carries on as if the reply went through.
            Logger.warning(PrintService.class.getName(), "Error sending \"reply to\" message: ", e);
        }
    }

    protected static void sendReply(Messenger toReplyTo, int printJobResponse, Object data) {
        Logger.info(TAG, "::sendMessage:0");
        if (toReplyTo == null) {
            String msg = "Invalid replyTo";
            Logger.warning(TAG, msg);
            return;
        }

        try {
            // The object goes in Message.obj, for example the whole job Intent.
            toReplyTo.send(Message.obtain(null, printJobResponse, data));
        } catch (RemoteException e) {
            Logger.warning(PrintService.class.getName(), "Error sending \"reply to\" message: ", e);
        }
    }

    private boolean removePendingJob(String processingUuid) {
        // A null UUID or no matching entry returns false, which sends cancelJob to the print-queue
        // path.
        if (processingUuid != null) {
            Iterator<ContentPreprocessor> jobIter = pendingJobs.iterator();
            while (jobIter.hasNext()) {
                ContentPreprocessor pj = jobIter.next();
                if (processingUuid.equals(pj.processingUuid)) {
                    // The preprocessor is told to stop and its callback is dropped before removal,
                    // so a late result cannot start printing a cancelled job; the return value is
                    // whatever cancelPreprocessing reports.
                    boolean cancelled = pj.cancelPreprocessing();
                    pj.setCallback(null);
                    jobIter.remove();
                    return cancelled;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "::onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These five handlers are built once per service instance, each with its own Looper.
        getJobsHandler = new GetJobsHandler(this, TAG_SUFFIX);
        deleteJobHandler = new DeleteJobHandler(this, TAG_SUFFIX);
        deleteOldJobsHandler = new DeleteOldJobsHandler(this, TAG_SUFFIX);
        markDisplayedHandler = new MarkDisplayedHandler(this, TAG_SUFFIX);
        markViewedHandler = new MarkViewedHandler(this, TAG_SUFFIX);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = new WakeLockHelper(this, TAG, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, " ::onDestroy");
        // The forced release drops the wake lock even when acquisitions are still held.
        releaseWakeLock(true);
        if (printHandler != null) {
            // Pending messages are removed before the Looper quits, so queued work is dropped
            // rather than run.
            printHandler.removeCallbacksAndMessages(null);
            printHandler.getLooper().quit();
            printHandler = null;
        }

        if (cancelHandler != null) {
            cancelHandler.removeCallbacksAndMessages(null);
            cancelHandler.getLooper().quit();
            cancelHandler = null;
        }

        if (getJobsHandler != null) {
            getJobsHandler.removeCallbacksAndMessages(null);
            getJobsHandler.getLooper().quit();
            getJobsHandler = null;
        }

        if (deleteJobHandler != null) {
            deleteJobHandler.removeCallbacksAndMessages(null);
            deleteJobHandler.getLooper().quit();
            deleteJobHandler = null;
        }

        if (deleteOldJobsHandler != null) {
            deleteOldJobsHandler.removeCallbacksAndMessages(null);
            deleteOldJobsHandler.getLooper().quit();
            deleteOldJobsHandler = null;
        }

        if (resetJobDataHandler != null) {
            resetJobDataHandler.removeCallbacksAndMessages(null);
            resetJobDataHandler.getLooper().quit();
            resetJobDataHandler = null;
        }

        if (markDisplayedHandler != null) {
            markDisplayedHandler.removeCallbacksAndMessages(null);
            markDisplayedHandler.getLooper().quit();
            markDisplayedHandler = null;
        }

        if (markViewedHandler != null) {
            markViewedHandler.removeCallbacksAndMessages(null);
            markViewedHandler.getLooper().quit();
            markViewedHandler = null;
        }
    }

    private void startPrintJob(final Intent pendingIntent, int startId) {
        // The lock request goes to IntelligentFileDeletion as a copy of the print intent with a
        // new action and target.
        Intent lockFilesIntent = (Intent) pendingIntent.clone();
        lockFilesIntent.setAction(IntelligentFileDeletion.ACTION_LOCK_FILES);
        lockFilesIntent.setClass(this, IntelligentFileDeletion.class);
        startService(lockFilesIntent);

        if (ContentPreprocessor.isAutoImageJob(pendingIntent)) {
            Logger.info(TAG, "Need to pre-process the content first");
            // Auto-image jobs print only once the preprocessor's callback fires; otherwise
            // printing starts immediately.
            preprocessAndPrint(pendingIntent, startId);
        } else {
            Logger.info(TAG, "No need to pre-process the content");
            printJob(pendingIntent, startId);
        }
    }

    private void preprocessAndPrint(final Intent pendingIntent, final int startId) {
        String processingUuid = pendingIntent.getStringExtra("com.hpeprint.intent.extra.JOB_PROCESSING_UUID");
        ContentPreprocessor pj = null;
        if (processingUuid != null) {
            // A request whose processing UUID matches a running preprocessor reuses it instead of
            // starting a second one.
            for (ContentPreprocessor c : pendingJobs) {
                if (processingUuid.equals(c.processingUuid)) {
                    pj = c;
                    break;
                }
            }
        }
        if (pj == null) {
            pj = new ContentPreprocessor(pendingIntent);
            pendingJobs.add(pj);
        } else {
            pj.replaceIntentIfSameJob(pendingIntent);
        }

        final ContentPreprocessor finalPj = pj;
        pj.setCallback(new ContentPreprocessor.ProcessingCallback() {

            @Override
            public void onProcessed(Intent original, Intent processed) {
                // The callback clears itself first, so it reaches printJob only once for this
                // preprocessor.
                finalPj.setCallback(null);
                printJob(processed, startId);
            }

        });

        pj.startPreprocessing(this);
    }

    private void broadcastJobCanceled(int jobId) {
        final Intent intentBroadcast = new Intent("com.hpeprint.intent.action.QUEUED_JOB_CANCELED");
        intentBroadcast.putExtra("com.hpeprint.intent.extra.JOB_ID", jobId);
        sendBroadcast(intentBroadcast);
    }

    private void printJob(final Intent pendingIntent, int startId) {
        Logger.info(TAG, "Preprocessing is done, continue printing");

        pendingIntent.putExtra("com.hpeprint.intent.extra.JOB_STATUS", getJobStatusString());
        // A new random handle is set on every call, so a resent intent gets a different handle.
        pendingIntent.putExtra("print-job-handle", UUID.randomUUID().toString());
        String type = pendingIntent.getType();
        // Jobs whose MIME type starts with "image" count as images: "image/jpeg" gives true, while
        // "application/pdf" or no type gives false.
        boolean isImage = (type != null && type.startsWith("image")) ? true : false;
        pendingIntent.putExtra("com.hpeprint.intent.extra.JOB_IS_IMAGE", isImage);

        // The job is stored and the notification counter raised before the caller is told the job
        // is queued.
        jobStore.insertJob(pendingIntent);
        startNotificationService();

        Messenger replyTo = (Messenger) pendingIntent.getParcelableExtra("org.ralvino.intent.extra.REPLY_TO");
        Logger.info(TAG, "::print:Setting replyTo=" + replyTo);
        sendReply(replyTo, 1946157063, pendingIntent);

        // The job id is the message "what", so a queued job can be found and removed on cancel
        int jobId = pendingIntent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
        // arg1 carries the start id so the handler knows which start it serves.
        Message msg = printHandler.obtainMessage(jobId, startId, 0, pendingIntent);
        prepareForPrint();
        printHandler.sendMessage(msg);
    }

    private void cancelJob(Intent pendingIntent, int startId) {
        int jobId = pendingIntent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
        final boolean removedPendingJob = removePendingJob(pendingIntent.getStringExtra("com.hpeprint.intent.extra.JOB_PROCESSING_UUID"));

        if (removedPendingJob) {
            Logger.info(TAG, "Job is pre-processing, no need to cancel printing");
            releaseCancelledJob(pendingIntent);
        } else {
            // A job still waiting on the print handler has a message whose "what" is its job id;
            // removeMessages drops every such message.
            if (printHandler.hasMessages(jobId) == true) {
                Logger.info(TAG, "Job id " + jobId + " will be removed from the current print queue");
                printHandler.removeMessages(jobId);
                adjustQueueCount(1);
                jobStore.deleteJob(pendingIntent);

                // The notification counter is decremented with no count and a cancel broadcast is
                // sent, as when a finished job is deleted.
                clearNotification();
                broadcastJobCanceled(jobId);

                releaseCancelledJob(pendingIntent);
            } else {
                // A job already taken off the print queue is left to the subclass's cancel
                // handler, and the cancel broadcast goes out at once without waiting for it.
                Message msg = cancelHandler.obtainMessage(0, startId, 0, pendingIntent);
                cancelHandler.sendMessage(msg);
                broadcastJobCanceled(jobId);
            }
        }
    }

    /**
     * Releases the files of a job cancelled before it printed. The cancel runs inline and
     * stopIfIdle marks a start id as done again, so two start ids are counted down: one for the
     * cancelled print request and one for this cancel request.
     */
    private void releaseCancelledJob(Intent pendingIntent) {
        Intent releaseFilesIntent = (Intent) pendingIntent.clone();
        releaseFilesIntent.setAction(IntelligentFileDeletion.ACTION_RELEASE_FILES);
        releaseFilesIntent.setClass(this, IntelligentFileDeletion.class);
        startService(releaseFilesIntent);

        markStartIdDone(1);
        stopIfIdle();
    }

    private void startNotificationService() {
        // Asks the notification service to raise its counter by one for the newly queued job.
        Intent counterIntent = new Intent(this, JobNotificationService.class);
        counterIntent.setAction(JobNotificationService.ACTION_INCREMENT_COUNTER);
        startService(counterIntent);
    }

    private void getJobs(Intent pendingIntent, int startId) {
        // This and the next five dispatchers post the intent with the start id in arg1 to a
        // handler and return immediately.
        Message msg = getJobsHandler.obtainMessage(0, startId, 0, pendingIntent);
        getJobsHandler.sendMessage(msg);
    }

    private void deleteJob(Intent pendingIntent, int startId) {
        Message msg = deleteJobHandler.obtainMessage(0, startId, 0, pendingIntent);
        deleteJobHandler.sendMessage(msg);
    }

    private void deleteOldJobs(Intent pendingIntent, int startId) {
        Message msg = deleteOldJobsHandler.obtainMessage(0, startId, 0, pendingIntent);
        deleteOldJobsHandler.sendMessage(msg);
    }

    private void resetJobData(Intent pendingIntent, int startId) {
        Message msg = resetJobDataHandler.obtainMessage(0, startId, 0, pendingIntent);
        resetJobDataHandler.sendMessage(msg);
    }

    private void markJobDisplayed(Intent pendingIntent, int startId) {
        Message msg = markDisplayedHandler.obtainMessage(0, startId, 0, pendingIntent);
        markDisplayedHandler.sendMessage(msg);
    }

    private void markJobViewed(Intent pendingIntent, int startId) {
        Message msg = markViewedHandler.obtainMessage(0, startId, 0, pendingIntent);
        markViewedHandler.sendMessage(msg);
    }

    protected void sendJobNotification(int jobCount) {
        Intent counterIntent = new Intent(this, JobNotificationService.class);
        counterIntent.setAction(JobNotificationService.ACTION_DECREMENT_COUNTER);
        // With a count of 0 no count extra is added, so clearNotification sends a plain decrement
        // request.
        if (jobCount > 0) {
            counterIntent.putExtra(JobNotificationService.EXTRA_DECREMENT_COUNT, jobCount);
        }
        startService(counterIntent);
    }

    protected void stopIfIdle() {
        Logger.info(TAG, " ::stopService");

        // Every call marks one start id done before counting, so each start must reach this
        // exactly once.
        markStartIdDone(1);

        int startIdCount = getStartIdCount();
        Logger.info(TAG, "Finishing task - count: " + startIdCount);
        if (startIdCount == 0) {
            Logger.info(TAG, "No startIds pending. Stopping service");
            // stopSelf is called only once the subclass counter reaches 0; any remaining count
            // keeps the service running.
            stopSelf();
        } else {
            Logger.info(TAG, startIdCount + " startId(s) pending. Service won't be stopped");
        }
    }

    protected void clearNotification() {
        sendJobNotification(0);
    }

    protected void acquireWakeLock() {
        Logger.info(TAG, "::acquireWakeLock");
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        Logger.info(TAG, "Wakelock acquired");
    }

    protected void acquireWakeLockTimeout(long timeout) {
        Logger.info(TAG, "::acquireWakeLock with timeout");
        if (wakeLock != null) {
            // Acquires the wake lock with the given timeout, after which it can lapse without a
            // release call.
            wakeLock.acquire(timeout);
        }
        Logger.info(TAG, "Wakelock acquired");
    }

    protected void releaseWakeLock(boolean force) {
        Logger.info(TAG, "::releaseWakeLock");
        if (wakeLock != null) {
            if (force) {
                // The forced release drops the lock even when acquisitions are still held, as
                // onDestroy needs; a normal release balances one acquire.
                wakeLock.forceRelease();
            } else {
                wakeLock.release();
            }
        }
    }

    protected AuthAccount getAccount() {
        // Account data comes from the shared account store for this context on each call.
        return EprintAccounts.getAccountStore(this);
    }

    protected void saveLastUsedPrinter() {
        Logger.info(TAG, "::saveLastUsedPrinter: " + lastPrinter);
        // Stores the printer under the CombinedPrinter class so the last used printer is available
        // later.
        ObjectStorage.save(lastPrinter, CombinedPrinter.class);
    }
}
