package com.hp.eprint.cloud.data.job;

import android.content.Intent;
import android.net.Uri;

import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UriUtils;
import com.hp.eprint.remote.RemoteClientInfo;

/**
 * Wraps a render-only job over every file URI in the intent.
 */
public class PreviewJob {

    private static final String TAG = PreviewJob.class.getName();

    private static final String PREFIX = PreviewJob.class.getPackage().getName();
    public static final String EXTRA_PRINT_JOB_START_URI = PREFIX +
            ".extra.PRINT_JOB_START_URI";

    // The following internal print job is for rendering only
    private BaseJob mJob;

    /**
     * Every URI becomes a render document. mJob is always a RenderJob here, so the PrintJob branch
     * in getOutput() is not reached from this constructor.
     */
    public PreviewJob(RemoteClientInfo remoteClientInfo, Intent intent) {
        Log.d (TAG, "Render job requested (no ePrinter selected)");
        RenderJob renderJob = new RenderJob(remoteClientInfo);
        for (Uri uri : UriUtils.getFileUris (intent)) {
            RenderJobDocument renderDocument = new RenderJobDocument(uri);
            renderJob.addDocument(renderDocument);
        }
        mJob = renderJob;
    }

    /**
     * Creates the print/render job in the eprint cloud.
     *
     * @return true if job is created successfully, false otherwise.
     */
    public boolean create() {
        return mJob.create();
    }

    /**
     * Uploads job documents data to the eprint cloud.
     *
     * @return true if data is uploaded successfully, false otherwise.
     */
    public boolean uploadData() {
        return mJob.uploadData();
    }


    /**
     * Retrieves job documents data from the eprint cloud.
     *
     * @return PreviewJobOutput object in case data is retrieved successfully, null otherwise.
     */
    public PreviewJobOutput getOutput() {

        PreviewJobOutput previewJobOutput = null;
        if (mJob instanceof PrintJob) {
            PrintJob printJob = (PrintJob) mJob;
            if (printJob.createPreview()) {
                Log.d(TAG, "Preview successfully created. Retrieving output");
                previewJobOutput = new PreviewJobOutput(printJob.getPreviewOutput(),
                        printJob.getStartUrl());
            } else {
                Log.w(TAG, "Preview not created. Returning null as output");
            }
        } else {
            // Render output has no start URI, so the output's URI is null.
            RenderJob renderJob = (RenderJob) mJob;
            previewJobOutput = new PreviewJobOutput(renderJob.getOutput(), null);
        }
        return previewJobOutput;
    }

    /**
     * Cancels job created in the eprint cloud.
     *
     * @return true if job is canceled successfully, false otherwise.
     */
    public boolean cancel() {
        return mJob.cancel();
    }

    public class PreviewJobOutput {

        private byte[] mData;
        private String mStartUri;

        public PreviewJobOutput(byte[] data, String startUri) {
            mData = data;
            mStartUri = startUri;
        }

        public byte[] getData() {
            return mData;
        }

        public String getStartUri() {
            return mStartUri;
        }
    }
}
