/*
 * Builds the details panel for a print job from the jobExtras bundle, and leaves the job's
 * message, status buttons and setup step to subclasses. populateDetails calls registerReceivers
 * first. It then fills a freshly inflated layout through bindMessage, the file list and the
 * printer labels. bindStatus runs last, after both action buttons are hidden, so a subclass only
 * has to reveal the one it wants.
 */
package com.hp.android.print.job;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.eprint.cloud.data.job.JobFileStatus;

import java.util.ArrayList;

public abstract class LocalCloudJobDetailsActivity extends JobDetailsActivity {

    protected abstract void bindMessage(final View view, final String status);

    protected abstract void bindStatus(final String status);

    protected abstract void registerReceivers();

    @Override
    protected void populateDetails() {
        registerReceivers();

        // Inflated without a parent; the view is attached to detailsContainer only at the end of
        // populateDetails.
        final View view = inflater.inflate(R.layout.job_details_local_cloud, null);
        final String status = jobExtras.getString("com.hpeprint.intent.extra.JOB_STATUS");

        bindMessage(view, status);

        addFileViews(view);

        final String printerModel = jobExtras.getString("org.ralvino.intent.extra.PRINTER_MODEL");
        final String printerName = jobExtras.getString("org.ralvino.intent.extra.PRINTER_NET_NAME");
        final TextView modelView = (TextView) view.findViewById(R.id.job_details_cloud_local_lbl_where_model);
        final TextView nameView = (TextView) view.findViewById(R.id.job_details_cloud_local_lbl_where_name);
        nameView.setText(printerModel);
        modelView.setText(printerName);

        removeButton.setVisibility(View.GONE);
        cancelJobButton.setVisibility(View.GONE);
        bindStatus(status);

        // Inserts the panel before the container's last child, so with three children it goes at
        // index 2.
        detailsContainer.addView(view, detailsContainer.getChildCount() - 1);
    }

    private void addFileViews(final View view) {
        final ViewGroup fileContainer = (ViewGroup) view.findViewById(R.id.job_details_cloud_local_ctn_files);
        final ArrayList<Bundle> files = jobExtras.getParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES");
        // The per-file list is only for multi-file jobs: with zero or one file the whole container
        // is hidden. With two or more files, each one gets a name row and, when its status string
        // is present, a status text.
        if (files.size() < 2) {
            fileContainer.setVisibility(View.GONE);
        } else {
            for (final Bundle file : files) {
                final View fileView = inflater.inflate(R.layout.job_details_file, null);
                final TextView nameLabel = (TextView) fileView.findViewById(R.id.job_details_file_lbl_name);
                nameLabel.setText(file.getString("com.hpeprint.intent.extra.JOB_FILE_NAME"));
                final String statusStr = file.getString("com.hpeprint.intent.extra.JOB_FILE_STATUS");
                final TextView statusLabel = (TextView) fileView.findViewById(R.id.job_details_file_lbl_status);
                // A file without a status keeps whatever text the layout gives the label.
                if (statusStr != null) {
                    statusLabel.setText(JobFileStatus.getStatusText(statusStr));
                }
                fileContainer.addView(fileView);
            }
        }
    }

    @Override
    protected int getRemoveNotificationMessageId() {
        return R.string.cRemoveNotificationMessage;
    }
}
