/*
 * Lists print job notifications from the local, cloud and PPL categories, filled by broadcasts. On
 * each resume setupViews hides the status bar notification when there are any. The first time
 * there are notifications, it builds the list and registers receivers, which then broadcast
 * GET_JOBS. JOB_FOUND adds rows, NO_MORE_JOBS marks a category loaded until the loading footer can
 * go, and submission updates refresh rows. Results from details screens and controller callbacks
 * remove or update rows by index or bundle. A result that arrives before the list exists while
 * paused is held in pendingExtras or pendingResult and applied on the next resume.
 */
package com.hp.android.print.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.cloud.data.job.JobState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity to show job notifications.
 */
public class JobHistoryActivity extends JobNotificationDialogActivity implements CancelJobController.JobUpdateListener,
        PrintJobHandler.JobListener {

    private static final String packageName = JobHistoryActivity.class.getPackage().getName();

    /**
     * Sent in onCreate; JobDetailsActivity finishes with RESULT_JOB_REMOVED when it receives it.
     */
    public static final String ACTION_CLOSE_JOB_DETAILS = packageName + ".action.CLOSE_JOB_DETAILS";

    /**
     * True from onResume to onPause; onActivityResult keeps a pending result only while this is
     * false.
     */
    private boolean resumed;
    /**
     * Extras from a RESULT_JOB_DONE that came before the adapter existed; applied and cleared in
     * onResume.
     */
    private Bundle pendingExtras;
    /**
     * Row index and cancel flag from a RESULT_JOB_CANCELED held the same way as pendingExtras.
     */
    private Pair<Integer, Boolean> pendingResult;
    /**
     * Read by JobFoundReceiver, which opens a job on its own only when this is 1.
     */
    private int jobCount;

    private ListView jobList;
    private JobHistoryAdapter adapter;
    private View footerView;

    /**
     * Maps each category awaited in this load to whether its NO_MORE_JOBS has arrived; the footer
     * goes once no value is false.
     */
    private final HashMap<String, Boolean> categoryLoaded = new HashMap<String, Boolean>();

    private final JobFoundReceiver jobFoundReceiver = new JobFoundReceiver();
    private final NoMoreJobsReceiver noMoreJobsReceiver = new NoMoreJobsReceiver();
    private final JobUpdatedReceiver submissionReceiver = new JobUpdatedReceiver();

    View.OnClickListener doneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
            case R.id.job_history_done_button:
                finish();
                break;
            }
        }
    };

    View.OnClickListener removeAllListener = new View.OnClickListener() {
        // Local and PPL statuses are parsed as PrintJobStatus and others as JobState; processing
        // or active jobs are skipped and keep their rows. Enum valueOf throws on a status string
        // that names no constant.
        private void deleteJob(Bundle job) {
            String category = job.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
            if ("com.hpeprint.intent.category.LOCAL".equals(category)
                    || "com.hpeprint.intent.category.PPL".equals(category)) {
                PrintJobStatus status = PrintJobStatus.valueOf(job.getString("com.hpeprint.intent.extra.JOB_STATUS"));
                if (PrintJobStatus.PROCESSING.equals(status))
                    return;
            } else {
                JobState state = JobState.valueOf(job.getString("com.hpeprint.intent.extra.JOB_STATUS"));
                if (JobState.isActive(state))
                    return;
            }

            // delete job if not active
            Intent delete = IntentUtils.createIntent(JobHistoryActivity.this, "com.hpeprint.intent.action.DELETE_JOB",
                    category);
            delete.putExtra("com.hpeprint.intent.extra.JOB_ID",
                    job.getInt("com.hpeprint.intent.extra.JOB_ID"));
            delete.putExtra("org.ralvino.intent.extra.PRINTER_CATEGORY", category);
            startService(delete);

            removeJob(job);
        }

        @Override
        public void onClick(View v) {
            UiUtils.showTwoButtonDialog(JobHistoryActivity.this, R.string.cRemoveAllNotifications,
                    R.string.cRemoveNotificationsMessage, R.string.cCancel, R.string.cRemove,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The loop works on a copy because each deleteJob call removes from
                            // the adapter while it runs.
                            List<Bundle> jobs = new ArrayList<Bundle>(adapter.getJobs());
                            for (Bundle job : jobs) {
                                deleteJob(job);
                            }
                        }
                    });
        }
    };

    /**
     * Only acts at zero rows; nothing here shows the list again once hidden.
     */
    private void updateEmptyState() {
        if (adapter.getCount() == 0) {
            ListView jobList = (ListView) findViewById(R.id.job_history_lst_jobs);
            findViewById(R.id.job_details_btn_remove).setVisibility(View.GONE);
            jobList.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.job_history_lbl_no_notifications)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.job_history_img_no_notifications)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every resume, so the analytics page repeats each time the screen comes back; the list
     * and the job request are set up only once.
     */
    private void setupViews() {
        TextView doneButton = (TextView) findViewById(R.id.job_history_done_button);
        doneButton.setOnClickListener(doneClickListener);

        // get job and notification counts
        jobCount = JobNotificationService.getNotificationCount();
        int notificationCount = JobNotificationService.getNotificationCount();

        // Any pending notification is hidden in the status bar once this screen is showing.
        if (jobCount > 0) {
            Intent updateNotification = new Intent(this, JobNotificationService.class);
            updateNotification.setAction(JobNotificationService.ACTION_HIDE_NOTIFICATION);
            startService(updateNotification);
        }

        // A non-null adapter means the list was built on an earlier resume. For example, a first
        // resume with count 0 shows the empty state and registers nothing, and a later resume with
        // count 2 builds the list.
        if (notificationCount > 0 || adapter != null) {
            startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_JOB_QUEUE_NOTIFICATIONS.getUrl(), notificationCount));
            if (adapter == null) {
                setupList();
                registerReceivers();
            }
        } else {
            startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_JOB_QUEUE_NOTIFICATIONS.getUrl(), 0));
            TextView noNotifications = (TextView) findViewById(R.id.job_history_lbl_no_notifications);
            noNotifications.setVisibility(View.VISIBLE);
            findViewById(R.id.job_details_btn_remove).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.job_history_img_no_notifications)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * jobId is a list position; the bounds check drops stale indices, so index 5 with three rows
     * does nothing.
     */
    private void handleJobCanceled(int jobId, boolean canceled) {
        if (adapter != null && jobId >= 0 && jobId < adapter.getCount()) {
            adapter.removeJob(jobId);
            DialogUtils.showToast(this, getString(canceled ? R.string.cPrintingIsCanceled
                    : R.string.cNotificationRemoved));
            updateEmptyState();
        }
    }

    private void removeJob(Bundle job) {
        adapter.remove(job);
        updateEmptyState();
    }

    private void setupList() {
        jobList = (ListView) findViewById(R.id.job_history_lst_jobs);
        // setup list footer to show when job categories are loading
        footerView = View.inflate(this, R.layout.processing_list_footer, null);
        // Passing false makes the loading footer not selectable.
        jobList.addFooterView(footerView, null, false);

        View removeAllButton = findViewById(R.id.job_details_btn_remove);
        removeAllButton.setOnClickListener(removeAllListener);
        // job details opened from here show a shadow background
        getIntent().putExtra(JobDetailsActivity.SHADOW_BACKGROUND_EXTRA, true);

        adapter = new JobHistoryAdapter(this);
        jobList.setAdapter(adapter);
        jobList.setVisibility(View.VISIBLE);
        // A tap opens the job and then marks it displayed.
        jobList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Bundle job = (Bundle) adapter.getItem(pos);
                adapter.openJob(pos, job);
                adapter.markDisplayed(job);
            }
        });
        jobList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Bundle job = (Bundle) adapter.getItem(pos);
                // The position is stored as EXTRA_JOB_INDEX so callbacks and dialogs can find the
                // row; each long press builds a new controller in the inherited field.
                job.putInt(EXTRA_JOB_INDEX, pos);
                jobController = PrintJobHandler.create(job, JobHistoryActivity.this);
                jobController.onIntent(job);
                return true;
            }
        });

    }

    private void registerReceivers() {
        // Only the categories put here are awaited; cloud and PPL are added only when an account
        // is registered.
        categoryLoaded.put("com.hpeprint.intent.category.LOCAL", false);
        if (EprintAccounts.isRegistered(this)) {
            categoryLoaded.put("com.hpeprint.intent.category.CLOUD", false);
            categoryLoaded.put("com.hpeprint.intent.category.PPL", false);
        }

        IntentFilter receiverFilter = new IntentFilter("com.hpeprint.intent.action.JOB_SUBMISSION_COMPLETED");
        receiverFilter.setPriority(getResources().getInteger(R.integer.medium_priority));
        registerReceiver(submissionReceiver, receiverFilter);
        registerReceiver(jobFoundReceiver, new IntentFilter("com.hpeprint.intent.action.JOB_FOUND"));
        registerReceiver(noMoreJobsReceiver, new IntentFilter("com.hpeprint.intent.action.NO_MORE_JOBS"));

        // GET_JOBS is sent only after all three receivers are registered, so no reply is missed.
        Intent getJobs = new Intent("org.ralvino.intent.action.GET_JOBS");
        sendBroadcast(getJobs);
    }

    /**
     * The index overload removes the row and shows a toast; the bundle overload below updates the
     * row in place.
     */
    @Override
    public void onJobUpdated(int jobIndex, boolean cancel) {
        handleJobCanceled(jobIndex, cancel);
    }

    @Override
    public void onJobUpdated(Bundle details) {
        adapter.updateJob(details);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_JOB_REMOVED comes from a details screen closed by this activity's own broadcast
        // and is ignored.
        if (resultCode != JobDetailsActivity.RESULT_JOB_REMOVED) {
            if (resultCode == JobDetailsActivity.RESULT_JOB_CANCELED) {
                // A missing index reads as 0.
                int jobIndex = data.getIntExtra(EXTRA_JOB_INDEX, 0);
                boolean cancel = data.getBooleanExtra(EXTRA_JOB_CANCELED, false);
                // When the adapter is null and the activity is resumed, the result is dropped.
                if (adapter != null)
                    handleJobCanceled(jobIndex, cancel);
                else if (!resumed)
                    pendingResult = new Pair<Integer, Boolean>(jobIndex, cancel);
            } else if (resultCode == JobDetailsActivity.RESULT_JOB_DONE) {
                if (adapter != null) {
                    adapter.updateJob(data.getExtras());
                } else if (!resumed) {
                    pendingExtras = data.getExtras();
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_history);

        // Closes any details screen still open before this list is shown.
        sendBroadcast(new Intent(ACTION_CLOSE_JOB_DETAILS));

        FrameLayout modalBackground = (FrameLayout) findViewById(R.id.modal_bg_job_history);
        if (modalBackground != null) {
            // fade the window in and out
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            modalBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers are only registered once the list is built, so any of the three may be absent
        // here.
        try {
            unregisterReceiver(jobFoundReceiver);
        } catch (IllegalArgumentException e1) {
            // receiver wasn't registered
        }
        try {
            unregisterReceiver(noMoreJobsReceiver);
        } catch (IllegalArgumentException e1) {
            // receiver wasn't registered
        }
        try {
            unregisterReceiver(submissionReceiver);
        } catch (IllegalArgumentException e1) {
            // receiver wasn't registered
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        setupViews();

        // Pending results are applied after setupViews, which may have just built the adapter;
        // with no adapter they are still cleared.
        if (pendingExtras != null) {
            if (adapter != null) {
                adapter.updateJob(pendingExtras);
                adapter.notifyDataSetChanged();
            }
            pendingExtras = null;
        }
        if (pendingResult != null) {
            if (adapter != null)
                handleJobCanceled(pendingResult.first, pendingResult.second);
            pendingResult = null;
        }
    }

    /**
     * adds found jobs to the list
     */
    private final class JobFoundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            // The row is added before the open check so getPosition can find it.
            adapter.addJob(extras);

            boolean displayed = extras.getBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED");
            boolean isNew = extras.getBoolean("com.hpeprint.intent.extra.JOB_IS_NEW");

            // open the job if it is the only one, is new and hasn't been displayed yet
            String category = intent.getStringExtra("org.ralvino.intent.extra.PRINTER_CATEGORY");
            String status = intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS");

            boolean jobInProgress;
            // Cloud jobs count as in progress in the OPENED state; local and PPL jobs in
            // PROCESSING. A null category throws here.
            if (category.equals("com.hpeprint.intent.category.CLOUD")) {
                jobInProgress = JobState.valueOf(status).equals(JobState.OPENED);
            } else {
                jobInProgress = PrintJobStatus.valueOf(status).equals(PrintJobStatus.PROCESSING);
            }

            // For example, with jobCount 1, a new job that was not displayed and is not in
            // progress opens on its own.
            if (jobCount == 1 && !displayed && !jobInProgress && isNew) {
                JobHistoryActivity.this.adapter.openJob(JobHistoryActivity.this.adapter.getPosition(extras), extras);
            }

            if (isNew)
                adapter.markViewed(extras);
        }
    }

    private final class NoMoreJobsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String category = intent.getStringExtra("org.ralvino.intent.extra.PRINTER_CATEGORY");
            // A category missing from the map is added as true and does not hold back completion.
            categoryLoaded.put(category, true);

            // The footer is removed only when every awaited category has reported.
            if (categoryLoaded.containsValue(false) == false) {
                // all categories loaded, hide the loading footer
                jobList.removeFooterView(footerView);
            }
        }
    }

    private final class JobUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.updateJob(intent.getExtras());
            // Aborting stops the update from reaching lower-priority receivers.
            abortBroadcast();
        }
    }
}
