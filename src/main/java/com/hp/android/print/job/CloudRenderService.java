package com.hp.android.print.job;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.utils.LooperFactory;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.eprint.cloud.data.job.JobRequest;
import com.hp.eprint.cloud.data.job.PrintJob;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;

/**
 * A class to handle rendering operations in a thread besides the UI thread
 */
public class CloudRenderService extends Service {
    private static final String logTag = CloudRenderService.class.getName();
    private static final String simpleName = CloudRenderService.class.getSimpleName();

    /**
     * Unlike CloudPrintService, action names here are built from the package name rather than the
     * class name.
     */
    private static final String packageName = CloudRenderService.class.getPackage().getName();

    public static final String CANCEL_PREVIEW_ACTION = packageName + ".action.CANCEL_PRINT_PREVIEW_JOB";
    public static final String RENDER_OUTPUT_PATH_EXTRA = packageName + ".extra.RENDER_OUTPUT_PATH";

    /** The file a render preview renders: the first of the files chosen, or null for none. */
    public static Uri getRenderInputUri(java.util.ArrayList<Uri> uris) {
        return uris == null || uris.isEmpty() ? null : uris.get(0);
    }

    /**
     * Static so the cancel handler, which runs on a different looper, can reach the render in
     * progress. It is null whenever no render is running.
     */
    private static PdfRenderer renderTask;

    private RenderHandler renderHandler = new RenderHandler(this);
    private CancelRenderHandler cancelRenderHandler = new CancelRenderHandler(this);
    private CancelJobHandler cancelJobHandler = new CancelJobHandler(this);

    private static abstract class ServiceHandler extends Handler {
        protected final WeakReference<CloudRenderService> serviceRef;
        public ServiceHandler(CloudRenderService service, Looper looper) {
            super(looper);
            serviceRef = new WeakReference<CloudRenderService>(service);
        }
    }

    /**
     * Cancels a previously previewed print job on the server
     */
    private static class CancelJobHandler extends ServiceHandler {
        public CancelJobHandler(CloudRenderService service) {
            // Each handler gets its own looper thread. This lets a cancel run while a render is
            // blocking RenderHandler's thread.
            super(service, LooperFactory.createLooper('$' + CancelJobHandler.class.getSimpleName()));
        }

        @Override
        public void handleMessage(Message msg) {
            final Intent job = (Intent) msg.obj;
            String previewUri = job.getStringExtra(JobRequest.EXTRA_PRINT_JOB_START_URI);
            if(previewUri != null) {
                // Derive the cancel url from the preview url by substituting the path segment
                boolean canceled = PrintJob.cancel(previewUri.replace("print/", "cancel/"));
                Logger.info(logTag, "Job canceled? " + canceled);
                serviceRef.get().stopSelf(msg.arg1);
            }
        }
    }

    /**
     * A handler to cancel a rendered job at any point after a cancel request is posted
     */
    private static class CancelRenderHandler extends ServiceHandler {
        public CancelRenderHandler(CloudRenderService service) {
            super(service, LooperFactory.createLooper('$' + CancelRenderHandler.class.getSimpleName()));
        }

        @Override
        public void handleMessage(Message msg) {
            final PdfRenderer task = renderTask;
            if(task != null) {
                // Cancel the running render; no result is broadcast for it
                task.cancelRender();
            }
            serviceRef.get().stopSelf(msg.arg1);
        }

    }

    /**
     * Handles render requests
     */
    private static class RenderHandler extends ServiceHandler {

        public RenderHandler(final CloudRenderService service) {
            super(service, LooperFactory.createLooper('$' + RenderHandler.class.getSimpleName()));
        }

        @Override
        public void handleMessage(Message msg) {
            final CloudRenderService service = serviceRef.get();

            // The intent is cloned because the action, component and data are changed below before
            // it is broadcast.
            final Intent job = (Intent) ((Intent) msg.obj).clone();

            Uri rendered = null;
            boolean interrupted = false;

            // Render all the data from the intent
            renderTask = new PdfRenderer();
            try {
                // If successful, returns the local path to the rendered document
                rendered = renderTask.renderIntent(job);
            } catch(CancellationException e) {
                Logger.info(logTag, "Render has been canceled by the user");
                interrupted = true;
            } catch(Exception e) {
                // A failed render is broadcast without an output path, so the caller learns it failed
                Logger.error(logTag, "Render failed", e);
            }
            // Cleared whether or not the render succeeded, so a later cancel does not act on a
            // finished renderer.
            renderTask = null;

            if (!interrupted) {
                // Send the result back via broadcast
                job.setAction("com.hpeprint.intent.action.RENDER");
                // Component, data and type are cleared so the broadcast is matched by its action
                // only.
                job.setComponent(null);
                job.setDataAndType(null, null);
                // Add the render location for later reference
                if(rendered != null) {
                    job.putExtra(RENDER_OUTPUT_PATH_EXTRA, rendered);
                }
                service.sendBroadcast(job);
            }

            // stopSelf(startId) stops the service only if this was the latest start request, so
            // other queued starts keep it alive.
            service.stopSelf(msg.arg1);

        }
    }

    /**
     * Tries to render the job for printing and broadcasts a render intent
     *
     * @param jobData The intent containing all the data to be posted
     * @param startId The specific start ID from the initial start invocation
     */
    private void postRender(final Intent jobData, int startId) {
        Message message = renderHandler.obtainMessage(0, startId, 0, jobData);
        renderHandler.sendMessage(message);
    }

    /**
     * Tries to cancel the render task if it is currently running
     *
     * @param jobData The intent containing all the data to be posted
     * @param startId The specific start ID from the initial start invocation
     */
    private void postCancelRender(final Intent jobData, int startId) {
        Message message = cancelRenderHandler.obtainMessage(0, startId, 0, jobData);
        cancelRenderHandler.sendMessage(message);
    }

    /**
     * Tries to cancel a previewed job on the server
     *
     * @param jobData The intent containing all the data to be posted
     * @param startId The specific start ID from the initial start invocation
     */
    private void postCancelJob(final Intent jobData, int startId) {
        Message message = this.cancelJobHandler.obtainMessage(0, startId, 0, jobData);
        this.cancelJobHandler.sendMessage(message);
    }

    /**
     * @return True if the user is activated, false otherwise
     */
    private boolean isActivated() {
        return EprintAccounts.isRegistered(this);
    }

    /**
     * @return True if the device is connected to the network and able to do rendering operations
     */
    private boolean isConnected() {
        return NetworkConnectivity.isOnline(this);
    }

    /**
     * Binding is not supported
     */
    @Override
    public IBinder onBind(final Intent bindBack) {
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.info(logTag, simpleName + " destroyed");

        // Clean up
        renderHandler.removeCallbacksAndMessages(null);
        renderHandler.getLooper().quit();
        renderHandler = null;

        cancelRenderHandler.removeCallbacksAndMessages(null);
        cancelRenderHandler.getLooper().quit();
        cancelRenderHandler = null;

        cancelJobHandler.removeCallbacksAndMessages(null);
        cancelJobHandler.getLooper().quit();
        cancelJobHandler = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent job, int flags, int startId) {
        final String command = (job != null) ? job.getAction() : null;

        if(command == null) {
            Logger.error(logTag, simpleName + " started with no defined action. Quitting");
            stopSelf(startId);
        } else {
            Logger.info(logTag, simpleName + " started with action " + command);

            // Every command, cancels included, is dropped with stopSelf when the user is not
            // registered or the device is offline.
            if(isActivated() && isConnected()) {
                if (command.equals("com.hpeprint.intent.action.RENDER")) {
                    postRender(job, startId);
                } else if (command.equals("org.ralvino.intent.action.CANCEL_JOB")) {
                    // Cancel the render if this job is in the process of being rendered
                    postCancelRender(job, startId);
                } else if (command.equals(CANCEL_PREVIEW_ACTION)){
                    postCancelJob(job, startId);
                }
            } else {
                Logger.info(logTag, "User is not activated or not connected to the Internet. Quitting");
                stopSelf(startId);
            }
        }

        return START_NOT_STICKY;
    }
}
