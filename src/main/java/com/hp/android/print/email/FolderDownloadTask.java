/*
 * Downloads one attachment of an email message in the background while a progress dialog is shown,
 * then reports the file or the failure to a callback. onPreExecute builds the dialog and its
 * progress bar, which the progress and finish handlers then use. The background step stores any
 * MessagingException or IOException in a field instead of throwing it. The UI-thread finish step
 * reads that field to choose between success and an error dialog.
 */
package com.hp.android.print.email;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Window;
import android.widget.ProgressBar;

import com.hp.android.print.R;
import com.hp.android.print.email.gmail.AttachmentInfo;
import com.hp.android.print.email.gmail.EmailManager;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.mail.MessagingException;

public class FolderDownloadTask extends AsyncTask {

    private Context context;
    private EmailMessage attachment;
    /**
     * Written on the worker thread in downloadFile and read on the UI thread in
     * onDownloadFinished.
     */
    private Exception error;
    private DownloadCallback callback;
    private Dialog progressDialog;
    private ProgressBar progressBar;

    protected File downloadFile(AttachmentInfo... params) {
        AttachmentInfo attachmentInfo = params[0];

        File tempPath = null;
        try {
            // The file name comes from the first AttachmentInfo argument, while the message comes
            // from the constructor.
            tempPath = EmailManager.getInstance().downloadAttachment(context, attachment, attachmentInfo.getFileName(), new FileUtils.ProgressListener() {
                @Override
                public boolean onProgress(int progress) {
                    publishProgress(new Integer[]{progress});
                    // Returns false once cancellation is requested, for example by cancelling the
                    // dialog.
                    return !isCancelled();
                }
            });
        } catch (MessagingException | IOException e) {
            this.error = e;
        }
        return tempPath;
    }

    protected void onDownloadFinished(File tempPath) {
        // AsyncTask skips onPostExecute for a cancelled task, so after a cancel neither callback
        // method runs.
        progressDialog.dismiss();

        // Both conditions must hold, so a null file reported without an exception still counts as
        // a failure.
        if (this.error == null && tempPath != null) {
            this.callback.onDownloadSucceeded(tempPath);
        } else {
            DialogUtils.showErrorDialog(context, R.string.cWeHadProblemDownloading);
            callback.onDownloadFailed();

        }
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first published value is used, as the bar's progress.
        this.progressBar.setProgress(values[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadFile((AttachmentInfo[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onDownloadFinished((File) result);
    }

    @Override
    protected void onPreExecute() {
        // The dialog and bar are created here, so they exist before any progress update or finish
        // call that uses them.
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.web_downloader_progress_bar);
        progressBar = (ProgressBar) progressDialog.findViewById(R.id.web_downloader_pgr_bar);
        // Cancelling the dialog, for example with back, cancels the task itself.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }

    public interface DownloadCallback {
        void onDownloadSucceeded(File file);

        void onDownloadFailed();
    }

    public FolderDownloadTask(Context context, EmailMessage attachment, DownloadCallback callback) {
        this.attachment = attachment;
        this.callback = callback;
        this.context = context;
    }
}
