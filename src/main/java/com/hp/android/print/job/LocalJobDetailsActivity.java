/*
 * Fills in the local-job version of the job details screen. The general message comes from
 * PrintJobStatus, using the file count and the image flag, and the job's status decides which
 * action button is shown.
 */
package com.hp.android.print.job;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.services.analytics.AnalyticsIntents;

import java.util.ArrayList;

public class LocalJobDetailsActivity extends LocalCloudJobDetailsActivity {
    @Override
    protected String getCategory() {
        return "com.hpeprint.intent.category.LOCAL";
    }

    @Override
    protected void bindMessage(final View view, final String status) {
        final boolean isImage = jobExtras.getBoolean("com.hpeprint.intent.extra.JOB_IS_IMAGE");
        final ArrayList<Bundle> files = jobExtras.getParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES");
        final TextView messageView = (TextView) view.findViewById(R.id.job_details_cloud_local_lbl_general_message);
        messageView.setText(PrintJobStatus.getStatusMessage(status, files.size(), isImage));
    }

    @Override
    protected void bindStatus(final String status) {
        // Any status other than PROCESSING allows removal, while a job that is still processing
        // offers cancel instead.
        if (PrintJobStatus.valueOf(status) != PrintJobStatus.PROCESSING) {
            removeButton.setVisibility(View.VISIBLE);
        }
        else {
            cancelJobButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void registerReceivers() {
        // Registers nothing: it only starts the analytics service for the Wi-Fi error page when
        // the stored job status is FAIL.
        if (PrintJobStatus.valueOf(jobExtras.getString("com.hpeprint.intent.extra.JOB_STATUS")).equals(PrintJobStatus.FAIL)) {
            startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_JOB_QUEUE_WIFI_ERROR));
        }
    }
}
