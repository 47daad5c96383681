/*
 * Builds and configures a web preview fragment for email files. The factory turns the given URIs
 * into files, wraps them in a JobDetails of type EMAIL stored under the "EXTRA_JOB" argument, and
 * records a pending OPEN_PREVIEW action. Once attached, and again after any activity result, the
 * fragment marks the print-email-body flag as true.
 */
package com.hp.android.print.email;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.web.WebPreviewFragment;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment for showing preview of email files.
 */
public class EmailPreviewFragment extends WebPreviewFragment {

    /**
     * Each URI is converted through getPath only, so the path component becomes the File. An empty
     * list still yields a fragment, with a job that has no files.
     */
    public static EmailPreviewFragment newInstance2(ArrayList<Uri> fileUris) {
        Logger.info(TAG, "::newInstance");

        ArrayList<File> filesToPrint = new ArrayList<File>();

        final Bundle bundle = new Bundle();
        for (Uri fileUri : fileUris) {
            filesToPrint.add(new File(fileUri.getPath()));
        }

        JobDetails jobDetails = new JobDetails(filesToPrint, FileType.EMAIL);
            bundle.putParcelable("EXTRA_JOB", jobDetails);

        EmailPreviewFragment preview = new EmailPreviewFragment();
        preview.setArguments(bundle);
        // The pending action is queued when the fragment is created, before it is attached or
        // shown, and carries this class's TAG.
        PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.OPEN_PREVIEW, TAG));
        return preview;
    }

    @Override
    protected void applyJobDetails(JobDetails jobDetails) {
        super.applyJobDetails(jobDetails);
        // The adapter is refreshed after the superclass applies the job, so the list shows the new
        // job's contents.
        previewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Intent intent = activity.getIntent();
        // This changes the host activity's own intent, so any later reader of getIntent sees the
        // flag.
        intent.putExtra("com.hpeprint.intent.extra.PRINT_EMAIL_BODY", true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is set again after the superclass has handled the result.
        intent.putExtra("com.hpeprint.intent.extra.PRINT_EMAIL_BODY", true);
    }
}
