/*
 * Renders a print intent into a PDF file through a remote preview job. render clones the intent
 * and wraps a PreviewJob for the default account in a CurrentJob. It then blocks while a
 * PreviewTask creates the job, uploads its data and fetches the output, and saves that output
 * under the cache directory. While render is blocked, cancel can be called from another thread to
 * cancel the remote job in the background and interrupt the task. mCurrentJob allows one render at
 * a time and is cleared when the wait ends.
 */
package com.hp.android.print.job;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.auth.EPrintAccountManager;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UriUtils;
import com.hp.eprint.cloud.data.job.PreviewJob;
import com.hp.eprint.remote.RemoteClientInfo;

import java.io.File;
import java.util.ArrayList;

public class RenderWrapper {

    private static final String TAG = RenderWrapper.class.getName();

    private static final class PreviewTask extends
            AsyncTask<Object, Void, PreviewJob.PreviewJobOutput> {
        @Override
        protected PreviewJob.PreviewJobOutput doInBackground(final Object... params) {
            final PreviewJob job = (PreviewJob) params[0];
            PreviewJob.PreviewJobOutput result = null;
            boolean success;
            if (!isCancelled()) {
                success = job.create();
            }
            else {
                // Setting success here only lets the following isCancelled branch call job.cancel
                // without calling create.
                success = true;
            }

            if (isCancelled()) {
                job.cancel();
            }
            else if (success) {
                success = job.uploadData();

                if (isCancelled()) {
                    job.cancel();
                }
                else if (success) {
                    result = job.getOutput();
                }
            }
            return result;
        }
    }

    private static final class CurrentJob {
        private PreviewJob mJob;
        private PreviewTask mTask;

        public CurrentJob(final PreviewJob job) {
            mJob = job;
            mTask = new PreviewTask();
        }

        public PreviewJob.PreviewJobOutput start() throws Exception {
            // get blocks the caller until doInBackground finishes; if the task was cancelled it
            // throws instead of returning.
            return mTask.execute(mJob).get();
        }

        public void cancel() {
            // Cancel the remote job off the calling thread
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {
                    mJob.cancel();
                    return null;
                }
            }.execute((Void[]) null);

            // Passing true interrupts the background thread if it is running.
            mTask.cancel(true);
        }
    }

    private CurrentJob mCurrentJob;

    public Uri render(final Intent intent) throws Exception {
        Uri result = null;
        // A second call while one render is in flight logs and returns null without starting
        // anything.
        if (mCurrentJob != null) {
            Log.e(TAG, "There is already a render job in place");
        }
        else {
            // PreviewJob gets a copy, so only the start URI added below changes the caller's
            // intent.
            final Intent clone = (Intent) intent.clone();
            mCurrentJob = new CurrentJob(new PreviewJob(getClientInfo(), clone));
            PreviewJob.PreviewJobOutput output;
            try {
                output = mCurrentJob.start();
            } finally {
                // Cleared in finally so a failed or cancelled wait still allows the next render
                // and turns cancel into a no-op.
                mCurrentJob = null;
            }

            // A null output or null data returns null; otherwise the bytes go to a new cache file
            // and that file's Uri is returned.
            if (output != null && output.getData() != null) {
                String outputPath = getOutputPath();
                result = FileUtils.saveFile(output.getData(), outputPath, TAG);
                if (output.getStartUri() != null) {
                    intent.putExtra(PreviewJob.EXTRA_PRINT_JOB_START_URI, output.getStartUri());
                }
            }
        }
        return result;
    }

    public void cancel() {
        if (mCurrentJob != null) {
            mCurrentJob.cancel();
        }
    }

    public static Uri getUriToRender(final Intent intent) {
        final ArrayList<Uri> data = UriUtils.getFileUris(intent);
        Uri result = null;
        // Returns the first file URI that is not an image, PDF or EPUB, or null if every file is
        // one of those types or there are none.
        for (final Uri uri : data) {
            if (!FileUtils.isImageFile(uri.getPath())
                    && !FileUtils.isOfType(uri.getPath(), MimeType.PDF)
                    && !FileUtils.isOfType(uri.getPath(), MimeType.EPUB)) {
                result = uri;
                break;
            }
        }
        return result;
    }

    private static String getOutputPath() {
        // The current time in milliseconds keeps successive outputs apart, giving names of the
        // form <millis>_cpg.pdf in the app cache directory.
        final String filename = System.currentTimeMillis() + "_cpg.pdf";
        final File result = new File(EprintApplication.getAppContext().getCacheDir(), filename);
        return Uri.fromFile(result).getPath();
    }

    /**
     * Overridable source of the account the preview job runs under.
     */
    protected RemoteClientInfo getClientInfo() {
        return EPrintAccountManager.getDefaultAccount(EprintApplication.getAppContext());
    }
}
