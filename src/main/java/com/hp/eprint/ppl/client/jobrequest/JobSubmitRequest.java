/*
 * Uploads a job as one multipart form POST to "job/<remote job id>", and also serves as the
 * progress listener for each document body it creates. getBody adds each document's length to the
 * job's total size and broadcasts an upload-started intent. While bytes are written, onProgress
 * converts running totals into whole percentages of that total and broadcasts any increase.
 */
package com.hp.eprint.ppl.client.jobrequest;

import android.content.Intent;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.job.PplPrintService;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.HttpMethod;
import com.hp.eprint.client.Request;
import com.hp.eprint.ppl.data.job.JobData;
import com.hp.eprint.ppl.data.job.PrintDocument;
import com.hp.eprint.ppl.data.job.PrintOptions;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;

/**
 * HTTP POST request submitting print job
 */
public class JobSubmitRequest extends Request implements JobFileRequestBody.ProgressListener {

    public static final String TAG = JobSubmitRequest.class.getSimpleName();

    private JobData job;
    /**
     * Highest percentage broadcast so far. It starts at 0, so nothing is sent until at least 1% is
     * reached.
     */
    private int lastPercent;
    
    public JobSubmitRequest(JobData job) {
        this.job = job;
    }

    @Override
    public String getPath() {
        return "job/" + job.getRemoteJobId();
    }

    @Override
    public void onProgress(long totalBytesSent) {
        // Totals are clamped to the job size, so the percentage cannot exceed 100. Each document
        // body counts from zero, so the total here covers the current document only.
        if (totalBytesSent > job.getTotalSize()) {
            totalBytesSent = job.getTotalSize();
        }
        // Example: 1536 of 2048 bytes gives 1536*100/2048 = 75. The multiply is done in long
        // before the division.
        int percent = (int)(Math.abs(totalBytesSent) * 100 / job.getTotalSize());
        // Broadcasting only when the whole percent rises gives at most about one intent per
        // percent, rather than one per chunk.
        if (percent > lastPercent) {
            lastPercent = percent;
            job.setBytesSent(totalBytesSent);
            Intent intent = new Intent(PplPrintService.UPLOAD_PROGRESS_ACTION);
            intent.putExtra("com.hpeprint.intent.extra.JOB_ID", job.getJobId());
            intent.putExtra(PplPrintService.TOTAL_SENT_EXTRA, totalBytesSent);
            intent.putExtra(PplPrintService.TOTAL_SIZE_EXTRA, job.getTotalSize());
            EprintApplication.getAppContext().sendBroadcast(intent);
        }
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public RequestBody getBody() {
        MultipartBuilder builder = new MultipartBuilder();
        builder.type(MultipartBuilder.FORM);

        PrintOptions printOptions = job.getOptions();
        if (printOptions != null) {
            int copies = printOptions.getCopies();
            int colorMode = printOptions.getColorMode().getCode();
            int duplexMode = printOptions.getDuplexMode().getCode();
            int paperSize = printOptions.getPaperSize().getCode();
            int orientation = printOptions.getOrientation().getCode();
            int quality = printOptions.getQuality().getCode();
            FormEncodingBuilder form = new FormEncodingBuilder();
            // The six integer codes go in a fixed order: copies, color, duplex, paper size,
            // orientation, quality. For example, "2,1,1,1,1,1".
            form.add("settings", copies + "," + colorMode + "," + duplexMode + "," + paperSize + "," + orientation + "," + quality);
            builder.addPart(form.build());
        }

        List<PrintDocument> files = this.job.getDocuments();

        for (PrintDocument file : files) {
            // A document whose MIME type is null or empty is sent as generic binary.
            MediaType mediaType = MediaType.parse("application/octet-stream");
            try {
                if (file.getMimeType() != null) {
                    if (file.getMimeType().length() > 0) {
                        mediaType = MediaType.parse(file.getMimeType());
                    }
                }
                RequestBody fileBody = new JobFileRequestBody(mediaType, file, this);
                Headers.Builder headerBuilder = new Headers.Builder();
                CharsetEncoder encoder = Charset.forName("US-ASCII").newEncoder();
                // Content-Disposition is added only when the file name is pure ASCII.
                if (encoder.canEncode(file.getFileName())) {
                    headerBuilder.add("Content-Disposition",
                            "form-data; name=\"" + file.getFileName() + "\"; filename=\"" + file.getFileName() + " \"");
                }
                headerBuilder.add("Content-Transfer-Encoding", "binary");
                builder.addPart(headerBuilder.build(), fileBody);
                // The length is added to whatever total the job already holds; the total is not
                // reset first.
                job.setTotalSize(job.getTotalSize() + fileBody.contentLength());
            } catch (IOException e) {
                // The failure is logged and the loop continues with the next document.
                Logger.warning(TAG, e.getMessage(), e);
            }
        }

        // This broadcast goes out while the body is built, before any bytes are written, and
        // carries the summed size.
        Intent startIntent = new Intent(PplPrintService.UPLOAD_STARTED_ACTION);
        startIntent.putExtra("com.hpeprint.intent.extra.JOB_ID", job.getJobId());
        startIntent.putExtra(PplPrintService.TOTAL_SIZE_EXTRA, job.getTotalSize());
        EprintApplication.getAppContext().sendBroadcast(startIntent);

        return builder.build();
    }

}
