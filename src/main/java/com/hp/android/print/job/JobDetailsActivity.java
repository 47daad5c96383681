/*
 * Shows the details of one print job taken from the launching intent's extras, leaving the detail
 * rows to subclasses through populateDetails and the printer category through getCategory.
 * onCreate registers two receivers and then builds the views. The title comes from the file
 * metadata or the job file list, and the action buttons go through one click listener to a
 * PrintJobHandler built from the same extras. A submission-completed broadcast with the same job
 * ID and category replaces jobExtras, marks the job displayed and rebuilds the details. A close
 * broadcast finishes with RESULT_JOB_REMOVED, and the other exits set RESULT_JOB_DONE or
 * RESULT_JOB_CANCELED for the caller to act on.
 */
package com.hp.android.print.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.utils.ServiceIntentRouter;
import com.hp.android.services.analytics.AnalyticsIntents;

import java.util.ArrayList;

/**
 * common implementation for printer specific job details activities
 */
public abstract class JobDetailsActivity extends JobNotificationDialogActivity implements PrintJobHandler.JobListener {

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy, so they live for
     * the whole activity.
     */
    private final SubmissionReceiver submissionReceiver = new SubmissionReceiver();
    private final CancelReceiver cancelReceiver = new CancelReceiver();

    /**
     * set this boolean to true to display a shadow background
     */
    public static final String SHADOW_BACKGROUND_EXTRA = "HasShadowBackground";

    /**
     * JobHistoryActivity.onActivityResult reads these codes: canceled carries a row index and
     * flag, done carries the current job extras, and removed carries the close broadcast intent.
     */
    public static final int RESULT_JOB_CANCELED = 123;
    public static final int RESULT_JOB_DONE = 124;
    public static final int RESULT_JOB_REMOVED = 125;

    /**
     * Replaced as a whole when a matching submission update arrives, so populateDetails sees the
     * new values on each rebuild.
     */
    protected Bundle jobExtras;

    protected LinearLayout detailsContainer;
    protected Button removeButton;
    protected Button cancelJobButton;
    protected LayoutInflater inflater;

    /**
     * With exactly one file the name is read from that bundle under key; any other size formats
     * the count instead, so three files give the cNumberFiles text with 3 and an empty list gives
     * it with 0. jobFiles must not be null.
     */
    private String getFileName(ArrayList<Bundle> jobFiles, String key) {
        String name;
        if (jobFiles.size() == 1) {
            Bundle fileInfo = jobFiles.get(0);
            name = fileInfo.getString(key);
        } else {
            name = String.format(getString(R.string.cNumberFiles), jobFiles.size());
        }
        return name;
    }

    /**
     * Tells the service for this activity's category, through the router, that the job with this
     * ID has been shown.
     */
    private void markJobDisplayed(int jobId) {
        Intent intent = new Intent("com.hpeprint.intent.action.MARK_JOB_AS_DISPLAYED");
        intent.addCategory(getCategory());
        intent.putExtra("com.hpeprint.intent.extra.JOB_ID", jobId);
        ServiceIntentRouter.routeIntent(this, intent);
    }

    private void registerReceivers() {
        IntentFilter receiverFilter = new IntentFilter("com.hpeprint.intent.action.JOB_SUBMISSION_COMPLETED");
        // Ordered broadcasts reach higher-priority receivers first, and SubmissionReceiver aborts
        // the broadcast after handling a matching job, which keeps it from reaching receivers of
        // lower priority.
        receiverFilter.setPriority(getResources().getInteger(R.integer.high_priority));
        registerReceiver(submissionReceiver, receiverFilter);

        // JobHistoryActivity sends this action from its onCreate, so opening the history screen
        // closes any details screen still open.
        registerReceiver(cancelReceiver, new IntentFilter(JobHistoryActivity.ACTION_CLOSE_JOB_DETAILS));
    }

    private void initViews() {

        FrameLayout modalBackground = (FrameLayout) findViewById(R.id.modal_bg_job_details);
        // The shadow extra picks the action bar layout: with it the done label and separator are
        // hidden and the back arrow finishes; without it the back arrow is hidden.
        boolean showShadowBackground = getIntent().getBooleanExtra(SHADOW_BACKGROUND_EXTRA, false);

        final ImageView backArrowImage = (ImageView) findViewById(R.id.ic_arrow_backward_jobdetails);
        final TextView actionBarTitle = (TextView) findViewById(R.id.job_details_lbl_action_bar_title);

        if (showShadowBackground) {
            // findViewById returns null when the layout has no view with this id, so the
            // background is only changed when present.
            if (modalBackground != null)
                modalBackground.setBackgroundResource(android.R.color.transparent);

            TextView doneButton = (TextView) findViewById(R.id.job_details_lbl_action_bar_done_button);
            doneButton.setVisibility(View.GONE);
            actionBarTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.default_padding), 0, 0, 0);

            final View separatorView = findViewById(R.id.ic_separator_jobdetails);
            separatorView.setVisibility(View.GONE);

            // The back arrow finishes without setting a result, unlike the done label and the back
            // key, which both go through finishWithResult.
            backArrowImage.setOnClickListener(doneClickListener);

        } else {
            actionBarTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_action_bar), 0, 0, 0);
            backArrowImage.setVisibility(View.GONE);
        }

        if (modalBackground != null) {
            // fade the window in and out
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            // A tap on the background finishes the activity as the back arrow does, with no result
            // set.
            modalBackground.setOnClickListener(doneClickListener);
        }

        // jobExtras must be set before the controller is created and before updateTitle and
        // bindViews read it.
        jobExtras = getIntent().getExtras();

        // The controller is created before bindViews because the click listener it wires calls
        // jobController.
        jobController = PrintJobHandler.create(jobExtras, this);

        updateTitle();
        bindViews();
    }

    private void updateTitle() {
        String jobName;

        // prefer the file metadata over the job files
        ArrayList<Bundle> fileMetadata = jobExtras.getParcelableArrayList("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
        // When metadata is present the job file list is not read at all.
        if (fileMetadata != null)
            jobName = getFileName(fileMetadata, "com.hpeprint.intent.extra.FILE_METADATA_NAME");
        else {
            ArrayList<Bundle> jobFiles = jobExtras.getParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES");
            // Without metadata the job files list must be present, since getFileName calls size on
            // it.
            jobName = getFileName(jobFiles, "com.hpeprint.intent.extra.JOB_FILE_NAME");
        }

        final TextView actionBarTitle = (TextView) findViewById(R.id.job_details_lbl_action_bar_title);
        actionBarTitle.setText(jobName);
    }

    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * All three controls share one listener that dispatches on view id; inflater and
     * detailsContainer are set before populateDetails because subclasses fill the container with
     * them.
     */
    private void bindViews() {
        final TextView doneButton = (TextView) findViewById(R.id.job_details_lbl_action_bar_done_button);
        doneButton.setOnClickListener(actionClickListener);

        removeButton = (Button) findViewById(R.id.job_details_btn_remove);
        removeButton.setOnClickListener(actionClickListener);

        cancelJobButton = (Button) findViewById(R.id.job_details_btn_cancel_job);
        cancelJobButton.setOnClickListener(actionClickListener);

        inflater = getLayoutInflater();
        detailsContainer = (LinearLayout) findViewById(R.id.job_details_ctn_details);
        populateDetails();
    }

    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.job_details_lbl_action_bar_done_button:
                    finishWithResult();
                    break;
                case R.id.job_details_btn_remove:
                    // The remove case has no break, so after the analytics page it falls through
                    // and also hands jobExtras to the controller, as the cancel button does.
                    Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_JOB_QUEUE_REMOVE_NOTIFICATION);
                    startService(intent);
                case R.id.job_details_btn_cancel_job:
                    jobController.onIntent(jobExtras);
                    break;
            }
        }
    };

    /**
     * Puts the current extras into the result, including any that SubmissionReceiver put in their
     * place, so the history list can update its row.
     */
    private void finishWithResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtras(jobExtras);
        setResult(RESULT_JOB_DONE, resultIntent);
        finish();
    }

    protected abstract String getCategory();

    /**
     * The start flag becomes EXTRA_JOB_CANCELED; the history screen uses it to pick the toast text
     * and removes the row at jobIndex.
     */
    @Override
    public void onJobUpdated(int jobIndex, boolean start) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(JobHistoryActivity.EXTRA_JOB_INDEX, jobIndex);
        resultIntent.putExtra(JobHistoryActivity.EXTRA_JOB_CANCELED, start);
        setResult(RESULT_JOB_CANCELED, resultIntent);
        finish();
    }

    /**
     * Called at the end of each rebuild done by SubmissionReceiver.
     */
    protected void onDetailsUpdated() {
        // subclass implementation
    }

    protected void onDetailsShown() {
        // subclass implementation
    }

    /**
     * Adds the detail views to detailsContainer; it runs once from bindViews and again after each
     * matching update, with the container cleared first.
     */
    protected abstract void populateDetails();

    protected abstract int getRemoveNotificationMessageId();

    /**
     * The back key returns RESULT_JOB_DONE with the current extras, not a plain cancel.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_details);

        // Receivers are registered before the views and controller are built.
        registerReceivers();
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(submissionReceiver);
        unregisterReceiver(cancelReceiver);
    }

    private final class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The close broadcast intent itself becomes the result data.
            JobDetailsActivity.this.setResult(RESULT_JOB_REMOVED, intent);
            finish();
        }
    }

    private final class SubmissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates that arrive while the activity is finishing are ignored and the broadcast
            // goes on to other receivers.
            if (!isFinishing()) {
                // A missing ID reads as 0.
                int jobID = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
                String category = intent.getStringExtra("org.ralvino.intent.extra.PRINTER_CATEGORY");
                int currentID = jobExtras.getInt("com.hpeprint.intent.extra.JOB_ID");
                if (jobID == currentID && category.equals(getCategory())) {
                    abortBroadcast();

                    markJobDisplayed(currentID);

                    // update displayed status of job
                    Bundle extras = intent.getExtras();
                    // Files are read from the old bundle before jobExtras is replaced, because it
                    // is no longer reachable afterwards.
                    ArrayList<Bundle> files = null;
                    // keep the current files when the update carries none
                    if (!extras.containsKey("com.hpeprint.intent.extra.JOB_FILES"))
                        files = jobExtras.getParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES");
                    jobExtras = extras;
                    jobExtras.putBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED", true);
                    if (files != null)
                        jobExtras.putParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES", files);

                    try {
                        // Closes a stop-printing prompt that was opened for the job's old state.
                        dismissDialog(DIALOG_STOP_PRINTING);
                    } catch (IllegalArgumentException e) {
                        // dialog wasn't shown
                    }

                    // Cleared first so the repeat populateDetails call does not add a second set
                    // of rows.
                    detailsContainer.removeAllViews();
                    populateDetails();

                    onDetailsUpdated();
                }
            }
        }
    }
}
