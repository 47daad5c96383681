/*
 * Turns a print intent into a PDF in the app cache by running a JobRequest on a background
 * AsyncTask and blocking the caller until it finishes. renderIntent clones the intent and wraps it
 * with the stored account in a RenderController. It then waits for the result, writes the returned
 * bytes to a timestamped cache file and copies any returned URL back onto the caller's intent.
 * renderTask is the shared state: it is non-null only while a render runs, which lets cancelRender
 * reach it from another thread while the caller waits. A second renderIntent during that time
 * returns null. RenderTask creates the job, uploads data and fetches output, checking for
 * cancellation after each step.
 */
package com.hp.android.print.job;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.cloud.data.job.JobRequest;
import com.hp.eprint.cloud.data.job.JobRequest.JobOutput;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class PdfRenderer {

    private static final String logTag = PdfRenderer.class.getName();

    private RenderController renderTask;

    /**
     * Finds the first Uri in an intent that is neither an image, a PDF nor an EPUB.
     *
     * @return A non document Uri or null if there is not one.
     */
    public static Uri findNonDocumentUri(Intent intent) {
        // Returns on the first match in list order; an intent with no URIs gives null.
        List<Uri> uris = PrintUriUtils.getUrisFromIntent(intent);
        for (Uri uri : uris) {
            String path = uri.getPath();
            if (!FileUtils.isImageFile(path) && !FileType.PDF.hasExtension(FileUtils.extractFileExtension(path))
                    && !FileType.EPUB.hasExtension(FileUtils.extractFileExtension(path))) {
                return uri;
            }
        }
        return null;
    }

    private static String createCachePdfPath() {
        // The current time in milliseconds prefixes the fixed suffix, so each render made in a
        // different millisecond gets its own cache file name.
        String fileName = System.currentTimeMillis() + "_cpg.pdf";
        File file = new File(EprintApplication.getAppContext().getCacheDir(), fileName);
        // Goes through a file Uri and back to its path, so the result is the file's absolute path
        // inside the cache directory.
        return Uri.fromFile(file).getPath();
    }

    /**
     * Protected so a subclass can supply the account that the JobRequest is built with.
     */
    protected AuthAccount getAccount() {
        return EprintAccounts.getAccountStore(EprintApplication.getAppContext());
    }

    /**
     * Renders a pdf from an intent and stores it in the cache directory.
     */
    public Uri renderIntent(Intent intent) throws InterruptedException, ExecutionException {
        Uri pdfUri = null;

        // A non-null renderTask means another call is still waiting on its render; this call logs
        // and returns null without starting a second job.
        if (renderTask != null) {
            Logger.warning(logTag, "There is already a render job in place");
        } else {

            // The JobRequest gets its own copy, so the extra added at the end lands only on the
            // caller's intent.
            Intent requestIntent = ((Intent) intent.clone());
            renderTask = new RenderController(new JobRequest(getAccount(), requestIntent));
            JobOutput output;

            // The finally clears renderTask even when runRender throws InterruptedException or
            // ExecutionException; without it every later renderIntent would see a stale task and
            // refuse to run.
            try {
                output = renderTask.runRender();
            } finally {
                renderTask = null;
            }

            // A failed or cancelled job leaves the output null, and an output without bytes is
            // treated the same: no file is written.
            if (output == null || output.getBytes() == null) {
                pdfUri = null;
            } else {
                String pdfPath = createCachePdfPath();
                pdfUri = FileUtils.saveFile(output.getBytes(), pdfPath, logTag);

                // The URL goes onto the original intent under EXTRA_PRINT_JOB_START_URI, so the
                // caller can read it after this method returns.
                if (output.getUrl() != null) {
                    intent.putExtra(JobRequest.EXTRA_PRINT_JOB_START_URI, output.getUrl());
                }
            }
        }

        return pdfUri;
    }


    /**
     * Cancels the render task.
     */
    public void cancelRender() {
        // Reads the field once into a local, because renderIntent's finally may set it to null
        // between the check and the call.
        final RenderController task = renderTask;
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Keeps a job and the AsyncTask that runs it together, so cancel can stop the remote job and
     * the local task at once.
     */
    private static final class RenderController {

        private JobRequest job;
        private RenderTask task;

        /**
         * Create a new render task.
         */
        public RenderController(JobRequest job) {
            this.job = job;
            this.task = new RenderTask();
        }

        /**
         * Runs the render job.
         */
        public JobOutput runRender() throws InterruptedException, ExecutionException {
            // execute starts doInBackground with the job as params[0]; get blocks the calling
            // thread until that returns or throws.
            return task.execute(job).get();
        }

        /**
         * Cancels the render.
         */
        public void cancel() {
            // Runs job.cancel() on a background thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    job.cancel();
                    return null;
                }
            }.execute();

            // Actually cancel the AsyncTask
            task.cancel(true);
        }
    }

    /**
     * Expects exactly one JobRequest as its first parameter; the Integer progress type is never
     * published here.
     */
    private static final class RenderTask extends AsyncTask<Object, Integer, JobOutput> {
        @Override
        protected JobOutput doInBackground(Object... params) {
            JobOutput output = null;
            JobRequest job = (JobRequest) params[0];

            // Starts true so that, if the task is cancelled before create, the cancel branch below
            // runs rather than treating the job as failed.
            boolean isSuccessful = true;

            // Create job
            if (!isCancelled()) {
                isSuccessful = job.create();
            }

            // Cancel if needed
            if (isCancelled()) {
                // Cancellation is checked after each blocking step, and job.cancel is called so
                // the job already created is stopped; output stays null.
                job.cancel();
            } else if (isSuccessful) {
                // Upload data
                isSuccessful = job.uploadData();

                // Cancel if needed
                if (isCancelled()) {
                    job.cancel();
                } else if (isSuccessful) {
                    // Output is fetched only when create and upload both succeeded and no cancel
                    // arrived, e.g. a failed upload returns null.
                    output = job.getOutput();
                }
            }

            return output;
        }
    }

}
