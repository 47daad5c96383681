/*
 * Sends print jobs to a local print engine through WPrintConnection and relays the engine's
 * replies to a client Messenger. onStartCommand stores the client's reply Messenger, registers for
 * status and passes the intent to the base class's handleStart. LocalPrintHandler then either
 * submits the job directly or first renders it through PdfRenderer, and processJob sends it to the
 * engine. The engine's replies reach CallbackHandler through replyMessenger. CallbackHandler joins
 * each reply with the source intent kept in the static runningJobIntents map, reports results and
 * forwards status messages to the client. Job bookkeeping is static and shared by all instances:
 * the running and finished job maps, the active renderer and two counters.
 */
package com.hp.android.print.job;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.LooperFactory;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.local.wprint.WPrintConnection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

public class LocalPrintService extends PrintService {
    private static final String className = LocalPrintService.class.getName();
    /**
     * Prefixed with '$'; CallbackHandler appends "$" and its own simple name to build the name of
     * its looper, and the other handlers receive it in their constructors.
     */
    private static final String logTag = '$' + LocalPrintService.class.getSimpleName();

    /**
     * Held statically so startNotificationService and unbind can bind and unbind without a service
     * instance.
     */
    private static final Context appContext = EprintApplication.getAppContext();
    /**
     * Maps the print-job-handle of each submitted job intent to the source intent it was built
     * from. CallbackHandler uses it to restore the job's original extras on each reply and drops
     * replies whose handle is missing. All access synchronizes on the map itself.
     */
    private static final Map<String, Intent> runningJobIntents = new HashMap<>();
    /**
     * Handles of jobs that failed or completed. They are not removed from runningJobIntents right
     * away: the next processJob purges them, so late replies for a finished job still find their
     * source intent until then.
     */
    private static final Vector<String> finishedJobIds = new Vector<>();

    /**
     * Wake-lock timeout per submitted job: 300_000 ms is 5 minutes.
     */
    private static final long jobTimeoutMillis = 300_000L; // 5 min
    /**
     * Non-null only while LocalPrintHandler is rendering, so LocalCancelHandler can stop a render
     * in progress.
     */
    private static PdfRenderer renderer = null;
    /**
     * Raised by one in ensureInitialized and lowered by the given count in markStartIdDone;
     * getStartIdCount reports it.
     */
    private static int startCounter = 0;
    /**
     * Raised by one in prepareForPrint and lowered in adjustQueueCount; getQueueSize reports it.
     */
    private static int queuedJobCount = 0;

    /**
     * Non-null while a binding made by startNotificationService is active; each call to unbind
     * releases that binding once.
     */
    private static ServiceConnection serviceConnection = null;

    // Handlers
    private CallbackHandler callbackHandler = null;
    /**
     * Wraps callbackHandler and goes with every intent sent to the engine, so the engine's replies
     * arrive in CallbackHandler.handleMessage.
     */
    private Messenger replyMessenger = null;
    private LocalPrintHandler localPrintHandler = null;
    private LocalCancelHandler localCancelHandler = null;
    private PrintService.ResetJobDataHandler serviceHandler = null;

    private LocalJobStore statusTracker = null;

    /**
     * Taken from the REPLY_TO extra of the latest start intent that carries one; CallbackHandler
     * forwards status messages to it when it is set.
     */
    private Messenger clientReplyMessenger = null;

    /**
     * The quit is posted at the front of the queue, so it does not wait behind pending work, and
     * Looper.quit discards the messages still queued. The countdown follows the quit, so the latch
     * in onDestroy releases only after every looper has been told to stop.
     */
    private static void stopHandler(@NonNull final Handler handler, @NonNull final CountDownLatch latch) {
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                handler.getLooper().quit();
                latch.countDown();
            }
        });
    }

    /**
     * A RemoteException is only logged, so callers cannot tell that the engine never received the
     * intent.
     */
    private void sendMessage(final Intent intent) {
        try {
            Logger.info(className, "::sendMessage: intent=" + intent
                    + ", bundle=" + DialogUtils.bundleToString(intent.getExtras())
                    + ", Reply Messenger=" + replyMessenger);
            WPrintConnection.getInstance().sendIntent(intent, replyMessenger);
        } catch (final RemoteException e) {
            Logger.warning(className, "Problem when sending intent to wPrint", e);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The connection callbacks only
     * log. A second call while serviceConnection is set does nothing.
     */
    public static void startNotificationService() {
        Logger.info(className, "::bind");
        if (serviceConnection != null) {
            Logger.info(className, "setup already done");
        } else {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName className, final IBinder service) {
                    Logger.info(LocalPrintService.className, "::mServiceConnection:onServiceConnected");
                }

                @Override
                public void onServiceDisconnected(final ComponentName package_name) {
                    Logger.info(className, "::mServiceConnection:onServiceDisconnected");
                }
            };
            final Intent intent = new Intent("com.hpeprint.intent.action.BIND_SERVICE", null, appContext, LocalPrintService.class);
            if (!appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                Logger.warning(className, "Failed binding LocalPrintService");
            }
        }
    }

    /**
     * Clearing serviceConnection lets a later startNotificationService bind again.
     */
    public static void unbind() {
        Logger.info(className, "::unbind");
        if (serviceConnection == null) {
            Logger.info(className, "cleanup already done");
        } else {
            appContext.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Like registerForJobStatus, this goes through sendMessage, so the Messenger it names to the
     * engine is replyMessenger, not the client's Messenger.
     */
    private void unregisterForJobStatus() {
        Logger.info(className, "::unRegisterForJobStatus: " + replyMessenger);
        final Intent intent = new Intent("org.ralvino.intent.ACTION_UNREGISTER_STATUS_RECEIVER");
        sendMessage(intent);
    }

    private void registerForJobStatus() {
        Logger.info(className, "::registerForJobStatus: " + replyMessenger);
        final Intent intent = new Intent("org.ralvino.intent.ACTION_REGISTER_STATUS_RECEIVER");
        sendMessage(intent);
    }

    @Override
    protected PrintHandler createPrintHandler() {
        return localPrintHandler;
    }

    @Override
    protected void markStartIdDone(int startIdCount) {
        // Subtracts a batch at once: a counter of 3 with startIdCount 2 becomes 1.
        startCounter -= startIdCount;
        Logger.info(className, "Decremented start counter by " + startIdCount + ". New value: " + startCounter);
    }

    @Override
    protected CancelHandler createCancelHandler() {
        return localCancelHandler;
    }

    @Override
    protected void adjustQueueCount(int queueCountChange) {
        // Subtracts the given change: with 2 queued jobs and a change of 1, the counter becomes 1.
        queuedJobCount -= queueCountChange;
        Logger.info(className, "Decremented queued job counter by " + queueCountChange + ". New value: " + queuedJobCount);
    }

    @Override
    protected ResetJobDataHandler createOldJobsHandler() {
        return serviceHandler;
    }

    @Override
    protected JobEventHandler createJobStore() {
        return statusTracker;
    }

    @Override
    protected synchronized void ensureInitialized() {
        startCounter++;
    }

    @Override
    protected synchronized int getStartIdCount() {
        return startCounter;
    }

    @Override
    protected String getJobStatusString() {
        return PrintJobStatus.PROCESSING.name();
    }

    @Override
    protected void prepareForPrint() {
        queuedJobCount++;
        Logger.info(className, "Incremented queued job counter. New value: " + queuedJobCount);
    }

    @Override
    protected int getQueueSize() {
        return queuedJobCount;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // no binding needed
        Logger.info(className, "::onBind");
        return null;
    }

    @Override
    public void onCreate() {
        // Order matters here: replyMessenger must exist before registerForJobStatus, because
        // sendMessage passes it to the engine as the reply target.
        super.onCreate();

        Logger.info(className, "::onCreate");
        WPrintConnection.getInstance();

        callbackHandler = new CallbackHandler(this, logTag);
        replyMessenger = new Messenger(callbackHandler);

        localPrintHandler = new LocalPrintHandler(this);

        localCancelHandler = new LocalCancelHandler(this);

        serviceHandler = new ResetJobDataHandler(this, logTag);

        statusTracker = new LocalJobStore(this);

        registerForJobStatus();
    }

    @Override
    public void onDestroy() {
        Logger.info(className, "::onDestroy");

        // Unregistering runs first, while callbackHandler can still receive the engine's replies.
        unregisterForJobStatus();

        // Only non-null handlers are counted, so the latch count equals the number of stopHandler
        // calls; with all four handlers set, the latch starts at 4 and await returns after the
        // fourth quit runs.
        int handlerCount = 0;
        if (callbackHandler != null) handlerCount++;
        if (localPrintHandler != null) handlerCount++;
        if (localCancelHandler != null) handlerCount++;
        if (serviceHandler != null) handlerCount++;
        if (handlerCount > 0) {
            Logger.info(className, "Stopping handlers");
            final CountDownLatch latch = new CountDownLatch(handlerCount);
            if (callbackHandler != null) stopHandler(callbackHandler, latch);
            if (localPrintHandler != null) stopHandler(localPrintHandler, latch);
            if (localCancelHandler != null) stopHandler(localCancelHandler, latch);
            if (serviceHandler != null) stopHandler(serviceHandler, latch);
            Logger.info(className, "Waiting handlers to stop");
            try {
                // Blocks the calling thread until every stopHandler runnable has run. If the wait
                // is interrupted, it is only logged, and the fields are still cleared.
                latch.await();
            } catch (InterruptedException e) {
                Logger.error(className, "Waiting handlers interrupted");
            }
            Logger.info(className, "Handlers are stopped");
            callbackHandler = null;
            localPrintHandler = null;
            localCancelHandler = null;
            serviceHandler = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Logger.info(className, "::onStartCommand");

        // A null intent is only logged and is not passed to handleStart.
        if (intent == null) {
            Logger.warning(className, "Empty intent");
        } else {
            Logger.info(className, "startId=" + startId
                    + ", flags=" + flags
                    + ", replyTo=[" + intent.getParcelableExtra("org.ralvino.intent.extra.REPLY_TO") + "]"
                    + ", intent=" + intent
                    + ", bundle=" + DialogUtils.bundleToString(intent.getExtras()));

            // If a different Messenger arrives, the service unregisters and then registers again.
            // If it is the same Messenger, or the first one, it only registers.
            if (intent.hasExtra("org.ralvino.intent.extra.REPLY_TO")) {
                final Messenger newMessenger = intent.getParcelableExtra("org.ralvino.intent.extra.REPLY_TO");
                if (clientReplyMessenger != null && !clientReplyMessenger.equals(newMessenger)) {
                    unregisterForJobStatus();
                }
                clientReplyMessenger = newMessenger;
                Logger.info(className, "New Reply Messenger: " + clientReplyMessenger);
                registerForJobStatus();
            }
            handleStart(intent, startId);
        }

        // don't redeliver the intent if the service is killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        Logger.info(className, "::onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Tells the base receiver which service class it starts.
     */
    public static class Receiver extends ServiceReceiver {
        @Override
        protected Class<? extends Service> getServiceClass() {
            return LocalPrintService.class;
        }
    }

    /**
     * Runs on its own looper. It holds the service weakly, so handleMessage skips messages once
     * the service has been collected.
     */
    private static class CallbackHandler extends Handler {
        private final WeakReference<LocalPrintService> serviceRef;

        CallbackHandler(final LocalPrintService service, final String logTag) {
            super(LooperFactory.createLooper(logTag + "$" + CallbackHandler.class.getSimpleName()));
            serviceRef = new WeakReference<>(service);
        }

        /**
         * Only logs the engine's start notice; no job state changes.
         */
        private void logJobStarted(Bundle bundle) {
            Logger.info(className, "::jobStarted");

            String printerAddress = PrintIntents.getBundleValueAsString(bundle, "printer-address");
            String printJobHandle = PrintIntents.getBundleValueAsString(bundle, "print-job-handle");
            String unifiedJobId = PrintIntents.getBundleValueAsString(bundle, "com.hpeprint.intent.extra.JOB_ID");

            Logger.info(className, "printerAddress:" + printerAddress + " printJobHandle:"
                    + printJobHandle + " Unified job Id: " + unifiedJobId);
        }

        /**
         * Unlike the single-job paths, this passes true to releaseWakeLock. Each stored source
         * intent is deleted from the job store, and a notification is sent when the store reports
         * a count above zero. The map stays locked throughout, so processJob cannot add a job that
         * the final clear would drop.
         */
        private void cancelAllJobs(LocalPrintService service) {
            Logger.info(className, "::cancelAllJobs");
            service.releaseWakeLock(true);
            synchronized (runningJobIntents) {
                for (String key : runningJobIntents.keySet()) {
                    if (runningJobIntents.get(key) != null) {
                        int jobCount = service.createJobStore().deleteJob(runningJobIntents.get(key));
                        if (jobCount > 0) {
                            service.sendJobNotification(jobCount);
                        }
                    }
                }
                runningJobIntents.clear();
            }
        }

        /**
         * The job is deleted through the reply intent, which by now carries the source intent's
         * extras. Its handle leaves runningJobIntents at once rather than through finishedJobIds,
         * so any later reply for it is dropped.
         */
        private void cancelJob(LocalPrintService service, Bundle bundle, Intent intent) {
            Logger.info(className, "::cancelJob");
            String jobId = PrintIntents.getBundleValueAsString(bundle, "print-job-handle");
            service.releaseWakeLock(false);
            Logger.info(className, "Asked to cancel job Id = " + jobId
                    + " successfully returned from wprint.");

            int jobCount = service.createJobStore().deleteJob(intent);
            if (jobCount > 0) {
                service.sendJobNotification(jobCount);
            }
            synchronized (runningJobIntents) {
                runningJobIntents.remove(jobId);
            }
        }

        /**
         * Reports FAIL through the print handler and returns the same result code; handleMessage
         * stores that code in message.what before forwarding. The handle is queued for the next
         * purge.
         */
        private int printJobError(LocalPrintService service, Bundle bundle, Intent intent) {
            Logger.info(className, "::printJobError");
            service.releaseWakeLock(false);
            String error = PrintIntents.getBundleValueAsString(bundle, "print-error");
            intent.putExtra("com.hpeprint.intent.extra.JOB_STATUS", PrintJobStatus.FAIL.name());
            Logger.warning(className, "wPrint error: " + error);
            PrintHandler printHandler = service.createPrintHandler();
            if (printHandler != null) {
                printHandler.sendResult(1946157060, intent);
            } else {
                Logger.warning(className, "Print handler is not available");
            }
            Logger.info(className, "Lock released for intent " + intent.getExtras());
            finishedJobIds.add(bundle.getString("print-job-handle"));
            return 1946157060;
        }

        private int printJobStatus(LocalPrintService service, Bundle bundle, Intent intent) {
            // Stays as the result for queued jobs, for blocks that are only transient, for running
            // jobs and for any status not listed here.
            int statusCode = 1946157063;
            String status = PrintIntents.getBundleValueAsString(bundle, "print-job-status");
            Logger.info(className, "::printJobStatus: " + status);
            // A blocked job counts as failed only when PrintIntents reports that its blocks are
            // not all transient.
            if ("print-job-queued".equals(status)
                    || ("print-job-blocked".equals(status) && PrintIntents.hasOnlyTransientBlocks(bundle))) {
                // queued, or blocked without failing the job: nothing to do
            } else if ("print-job-blocked".equals(status)
                    || "print-job-unknown".equals(status)) {
                // send a FAIL message back to the activity
                intent.putExtra("com.hpeprint.intent.extra.JOB_STATUS", PrintJobStatus.FAIL.name());
                service.createPrintHandler().sendResult(1946157060, intent);
                Logger.info(className, "Lock released for intent " + intent.getExtras());
                service.releaseWakeLock(false);
                finishedJobIds.add(bundle.getString("print-job-handle"));
                statusCode = 1946157060;
            } else if ("print-job-complete".equals(status)) {
                service.releaseWakeLock(false);
                statusCode = 1929379841;
                String jobStatus = PrintJobStatus.SUCCESS.name();
                // The done result is read from the reply intent after the merge, so either the
                // reply or the source intent may supply it; a value of "job-cancelled" turns a
                // completion into INCOMPLETE with its own result code.
                if (intent.hasExtra("print-job-done-result")
                        && "job-cancelled".equals(intent.getStringExtra("print-job-done-result"))) {
                    statusCode = 1946157062;
                    jobStatus = PrintJobStatus.INCOMPLETE.name();
                }
                String jobHandle = bundle.getString("print-job-handle");
                // Only this branch checks the handle for null before queuing it for the purge.
                if (jobHandle != null) {
                    finishedJobIds.add(jobHandle);
                }
                intent.putExtra("com.hpeprint.intent.extra.JOB_STATUS", jobStatus);
                PrintHandler printHandler = service.createPrintHandler();
                printHandler.sendResult(statusCode, intent);
                Logger.info(className, "Wprint job is done. Lock released for intent " + intent.getExtras());
            } else if ("print-job-running".equals(status)) {
                if (bundle.containsKey("status-page-info")) {
                    // status pages are not handled
                }
            }
            return statusCode;
        }


        @Override
        public void handleMessage(final Message message) {
            Logger.info(className, "::PrintServiceCallbackHandler:handleMessage");
            final LocalPrintService service = serviceRef.get();
            if (service == null || message == null || message.obj == null
                    || !(message.obj instanceof Intent)) {
                Logger.warning(className, "Empty context");
            } else {
                final Intent intent = (Intent) message.obj;
                final String uuid = intent.getExtras().getString("print-job-handle");
                Logger.info(className, "Received wPrint bundle=" + DialogUtils.bundleToString(intent.getExtras()));
                Logger.info(className, "Received status jobUUID=" + uuid
                        + ", status=" + intent.getExtras().getString("print-job-status"));

                Intent pendingJobIntent;
                synchronized (runningJobIntents) {
                    pendingJobIntent = runningJobIntents.get(uuid);
                }

                if (pendingJobIntent == null || pendingJobIntent.getExtras() == null) {
                    Logger.info(className, "Nothing more to do, job UUID " + uuid + " was removed from the current running jobs list");
                    return;
                }

                // Copies the source intent's extras into the reply; where both carry the same key,
                // the source value replaces the reply's.
                intent.putExtras(pendingJobIntent);
                intent.setType(pendingJobIntent.getType());
                Uri uri = intent.getParcelableExtra("org.ralvino.intent.extra.PRINTER");
                ArrayList<Uri> uriArrayList = intent.getExtras().getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");
                String printerPath = (uri != null) ? uri.getPath() : "(printer not returned in the intent)";
                String pathList = (uriArrayList != null) ? uriArrayList.toString() : "(files to print not returned in the intent).";
                Logger.info(className, "Printer is: " + printerPath);
                Logger.info(className, "File(s) being printed: " + pathList);

                String action = intent.getAction();
                Bundle bundle = intent.getExtras();
                Logger.info(className, "Received: " + action + " - " + intent.toString() + " - "
                        + bundle.toString());

                if ("org.ralvino.intent.ACTION_RETURN_PRINT_STARTED".equals(action)) {
                    logJobStarted(bundle);
                } else if ("org.ralvino.intent.ACTION_RETURN_CANCEL_JOB".equals(action)) {
                    cancelJob(service, bundle, intent);
                } else if ("org.ralvino.intent.ACTION_RETURN_CANCEL_ALL_JOBS".equals(action)) {
                    cancelAllJobs(service);
                } else if ("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR".equals(action)) {
                    message.what = printJobError(service, bundle, intent);
                } else if ("org.ralvino.intent.ACTION_RETURN_PRINT_JOB_STATUS".equals(action)) {
                    message.what = printJobStatus(service, bundle, intent);
                } else {
                    Logger.info(className, "Unhandled action: " + action);
                }
                // Every forwarded reply, whatever its action, carries this category and the merged
                // extras.
                intent.addCategory("com.hpeprint.intent.category.LOCAL");
                message.obj = intent;
                try {
                    Logger.info(className, "Reply Messenger is: " + service.clientReplyMessenger);
                    if (service.clientReplyMessenger != null) {
                        // Forwards only when the bundle has a print-job-status entry, so start,
                        // cancel and error replies without that key never reach the client.
                        if (PrintIntents.getBundleValueAsString(bundle, "print-job-status") != null) {
                            // A copy is sent because the message being handled still belongs to
                            // this looper, which recycles it after handleMessage returns.
                            Message msg = Message.obtain(message);
                            Logger.info(className, "Sending message to activity: " + msg);
                            service.clientReplyMessenger.send(msg);
                        }
                    }
                } catch (RemoteException e) {
                    Logger.warning(className, "Error while sending message to JobPrintActivity", e);
                }
            }
        }
    }

    /**
     * getResultCode prepares the job and returns a result code; processJob then submits the
     * prepared intent.
     */
    private static class LocalPrintHandler extends PrintHandler {
        LocalPrintHandler(LocalPrintService service) {
            super(service, logTag);
        }

        @Override
        protected int getResultCode(Intent intent, Messenger replyMessenger) {
            // Kept when the file needs no rendering or the render succeeds. The checks run in
            // order: render need, then network, then sign-in, and each failed check returns its
            // own code without rendering.
            int statusCode = 1929379843;
            Logger.info(serviceClassName, "::LocalPrintHandler:preProcess");
            if (PdfRenderer.findNonDocumentUri(intent) == null) {
                Logger.info(serviceClassName, "File does not need rendering. Submitting job");
            } else if (!PrintService.isNetworkReady()) {
                Logger.warning(serviceClassName, "User is not connected to the Internet - render cannot be done");
                statusCode = 1946157065;
            } else if (!PrintService.isSignedIn()) {
                Logger.warning(serviceClassName, "User is not activated - render cannot be done");
                statusCode = 1946157060;
            } else {
                // Sends an interim reply to the client before the render, which blocks this
                // handler's thread.
                PrintService.sendReply(replyMessenger, 1946157064, intent);
                Logger.info(serviceClassName, "File needs rendering. Communicating with Cloud");
                // Published in the static field so LocalCancelHandler can reach this render while
                // it runs.
                renderer = new PdfRenderer();
                Uri renderOutput;
                try {
                    renderOutput = renderer.renderIntent(intent);
                } catch (Exception e) {
                    Logger.info(serviceClassName, "Render submission task interrupted. Message? ", e);
                    renderer = null;
                    // An exception returns its own result code; the renderer is cleared first so a
                    // later cancel does not touch the stale object.
                    return 1946157062;
                }
                renderer = null;
                if (renderOutput == null) {
                    Logger.warning(serviceClassName, "Render output is null. Job failed");
                    statusCode = 1946157060;
                } else {
                    // The intent now points at the single rendered output, and the original data
                    // array is removed.
                    intent.setDataAndType(renderOutput, intent.getType());
                    intent.removeExtra("org.ralvino.intent.extra.DATA_ARRAY");
                    Logger.info(serviceClassName, "File pre-processing successful. Submitting job");
                }
            }
            return statusCode;
        }

        @Override
        protected void processJob(Intent sourceIntent) {
            Logger.info(serviceClassName, "::LocalPrintHandler:submit");
            Intent jobIntent = PrintIntents.buildPrintIntent(sourceIntent);

            // Lock order is finishedJobIds, then runningJobIntents; other code takes only the
            // map's lock, so no other lock order exists. The Vector is cleared under its own lock,
            // so no handle added during the purge is lost.
            synchronized (finishedJobIds) {
                synchronized (runningJobIntents) {
                    for (String uuid : finishedJobIds) {
                        runningJobIntents.remove(uuid);
                    }
                }
                finishedJobIds.clear();
            }

            synchronized (runningJobIntents) {
                // Stored before the intent is sent, so a reply that arrives right after
                // sendMessage already finds its source intent.
                runningJobIntents.put(jobIntent.getExtras().getString("print-job-handle"), sourceIntent);
            }
            LocalPrintService service = (LocalPrintService) serviceRef.get();
            // The wake lock has a timeout, so it still ends after 5 minutes if no reply releases
            // it.
            service.acquireWakeLockTimeout(jobTimeoutMillis);
            service.sendMessage(jobIntent);
        }
    }

    /**
     * Stops any active render, asks the engine to cancel the job by its handle, then deletes the
     * job from the local store.
     */
    private static final class LocalCancelHandler extends CancelHandler {

        public LocalCancelHandler(LocalPrintService service) {
            super(service, logTag);
        }

        @Override
        protected void processMessage(Message message) {
            Logger.info(serviceClassName, "::LocalCancelHandler:cancel");
            LocalPrintService service = (LocalPrintService) serviceRef.get();
            Intent mainIntent = (Intent) message.obj;
            // Read once into a local, so the null check and the cancel call use the same object
            // even if the print handler clears the field in between.
            final PdfRenderer activeRenderer = renderer;
            if (activeRenderer != null) {
                activeRenderer.cancelRender();
            }

            // The cancel intent carries only the handle taken from the original job intent.
            final Intent intent = new Intent("org.ralvino.intent.ACTION_CANCEL_PRINT_JOB");
            String uuid = mainIntent.getExtras().getString("print-job-handle");
            intent.putExtra("print-job-handle", uuid);
            Logger.info(serviceClassName, "Cancelling job UUID = " + uuid);
            service.sendMessage(intent);

            // The job is deleted through the original job intent, not through the cancel intent
            // built above.
            int jobCount = service.createJobStore().deleteJob(mainIntent);
            if (jobCount > 0) {
                service.sendJobNotification(jobCount);
            }
        }
    }
}
