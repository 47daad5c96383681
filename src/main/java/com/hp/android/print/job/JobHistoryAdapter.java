/*
 * Backs the job history list: each row is a Bundle describing one job, kept newest first. The
 * adapter holds the same list it hands to ArrayAdapter, so adding through super and then sorting
 * jobs in place reorders what the base class shows. getView reuses rows through JobViewHolder and
 * asks PrinterCategoryHelper for a per-category status display and printer label. The nested
 * status classes choose between an icon and a progress bar and map cloud or printer states to
 * text. Marking a job displayed or viewed starts a service, and opening one launches its
 * category's details activity.
 */
package com.hp.android.print.job;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.IntentUtils;
import com.hp.eprint.cloud.data.job.JobState;
import com.hp.eprint.cloud.data.job.PrintJob;
import com.hp.eprint.ppl.data.job.JobData;
import com.hp.eprint.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JobHistoryAdapter extends ArrayAdapter {
    
    protected static interface JobStatusLabel {
        
        String getLabel();
    }
    
    protected static interface StatusDisplay {
        
        void showStatus(String status, ImageView icon, ProgressBar progressBar);
    }
    
    /**
     * Only OPENED shows the spinner; every other cloud state gets its icon from
     * JobState.getStatusIcon. The holder has already hidden both views, so exactly one becomes
     * visible.
     */
    protected static class CloudStatusDisplay implements StatusDisplay {
        
        @Override
        public void showStatus(final String status, final ImageView icon, final ProgressBar progressBar) {
            
            if (JobState.valueOf(status) != JobState.OPENED) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(JobState.getStatusIcon(status));
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
    
    static protected class CloudStatusLabel implements JobStatusLabel {
        
        private final Bundle bundle;
        
        public CloudStatusLabel(final Bundle bundle) {
            this.bundle = bundle;
        }
        
        @Override
        public String getLabel() {
            
            // A state matched by none of the branches below returns null, so callers must cope
            // with a null label.
            final JobState state = JobState
                    .valueOf(bundle.getString("com.hpeprint.intent.extra.JOB_STATUS"));
            
            if (state.equals(JobState.OPENED)) {
                return EprintApplication.getAppContext().getString(R.string.cSending);
            }
            else if (state.equals(JobState.PENDING)
                    || state.equals(JobState.PROCESSING)) {
                return EprintApplication.getAppContext().getString(R.string.cSubmitted);
            }
            else if (state.equals(JobState.TIMED_OUT)
                    || state.equals(JobState.ABORTED)) {
                return EprintApplication.getAppContext().getString(R.string.cFailed);
            }
            else if (state.equals(JobState.CANCELLED)) {
                return EprintApplication.getAppContext().getString(R.string.cCanceled);
            }
            else if (state.equals(JobState.COMPLETED)
                    || state.equals(JobState.COMPLETED_WITH_ERROR)) {
                return EprintApplication.getAppContext().getString(R.string.cPrinted);
            }
            return null;
        }
    }
    
    protected static class PrinterStatusDisplay implements StatusDisplay {
        
        @Override
        public void showStatus(final String status, final ImageView icon, final ProgressBar progressBar) {
            // Printer-job counterpart of the cloud display: PROCESSING shows the spinner and any
            // other status shows its icon.
            if (PrintJobStatus.valueOf(status) != PrintJobStatus.PROCESSING) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(PrintJobStatus.getStatusIconResource(status));
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
    
    protected static class PrintJobStatusLabel implements JobStatusLabel {
        
        private final Bundle bundle;
        
        public PrintJobStatusLabel(final Bundle bundle) {
            this.bundle = bundle;
        }
        
        @Override
        public String getLabel() {
            final PrintJobStatus status = PrintJobStatus
                    .valueOf(bundle.getString("com.hpeprint.intent.extra.JOB_STATUS"));
            
            // FAIL and each FAILED_BLOCKED_REASON status collapse to the same Failed text, so the
            // specific reason never reaches the label.
            if (status.equals(PrintJobStatus.FAIL)
                    || status.equals(PrintJobStatus.FAILED_BLOCKED_REASON__DOOR_OPEN)
                    || status.equals(PrintJobStatus.FAILED_BLOCKED_REASON__JAMMED)
                    || status.equals(PrintJobStatus.FAILED_BLOCKED_REASON__OFFLINE)
                    || status.equals(PrintJobStatus.FAILED_BLOCKED_REASON__OUT_OF_INK)
                    || status.equals(PrintJobStatus.FAILED_BLOCKED_REASON__OUT_OF_PAPER)
                    || status.equals(PrintJobStatus.FAILED_BLOCKED_REASON__OUT_OF_TONER)) {
                return EprintApplication.getAppContext().getString(R.string.cFailed);
            }
            else if (status.equals(PrintJobStatus.PROCESSING)) {
                return EprintApplication.getAppContext().getString(R.string.cSending);
            }
            else if (status.equals(PrintJobStatus.SUCCESS)) {
                return EprintApplication.getAppContext().getString(R.string.cPrinted);
            }
            else if (status.equals(PrintJobStatus.INCOMPLETE)) {
                return EprintApplication.getAppContext().getString(R.string.cSubmitted);
            }
            else if (status.equals(PrintJobStatus.UNKNOWN)) {
                // an UNKNOWN status is shown as cancelled
                return EprintApplication.getAppContext().getString(R.string.cCanceled);
            }
            // A status matched by no branch gives a null label.
            return null;
        }
    }
    
    private List<Bundle> jobs;
    private final Activity activity;
    
    /**
     * Set only by the one-argument constructor, from the launching activity's Intent; with the
     * two-argument constructor it stays false. openJob forwards it to the details activity.
     */
    private Boolean hasShadowBackground = false;
    
    public JobHistoryAdapter(final Activity activity) {
        this(activity, new ArrayList<Bundle>());
        hasShadowBackground = activity.getIntent().getBooleanExtra("HasShadowBackground", false);
    }
    
    /**
     * bundles becomes both ArrayAdapter's backing list and jobs, so it must be mutable: add,
     * removeJob and the sort all change it in place.
     */
    public JobHistoryAdapter(final Activity activity, final List<Bundle> bundles) {
        super(activity, R.layout.job_history_entry, bundles);
        this.activity = activity;
        this.jobs = bundles;
    }
    
    /**
     * Builds a service Intent for the action via IntentUtils from the job's category string, adds
     * the job id and starts the service; the adapter's own list is left unchanged.
     */
    private void sendAction(final Bundle jobData, final String action) {
        final Context context = getContext();
        final Intent intent = IntentUtils.createIntent(context, action, jobData
                .getString("org.ralvino.intent.extra.PRINTER_CATEGORY"));
        intent.putExtra("com.hpeprint.intent.extra.JOB_ID", jobData.getInt("com.hpeprint.intent.extra.JOB_ID"));
        context.startService(intent);
    }
    
    public List<Bundle> getJobs() {
        return jobs;
    }
    
    /**
     * Removes by list position and refreshes the view; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public void removeJob(final int index) {
        jobs.remove(index);
        notifyDataSetChanged();
    }
    
    /**
     * Only the passed bundle's JOB_DISPLAYED flag is set here; this method does not call
     * markDisplayed. The index extra is put last, so no key copied from jobData can replace it.
     */
    public void openJob(final int index, final Bundle jobData) {
        
        if (!jobData.getBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED")) {
            jobData.putBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED", true);
        }
        
        final Intent notificationDialogActivityIntent = new Intent(getContext(), PrinterCategoryHelper
                .getDetailsActivityClass(jobData));
        
        notificationDialogActivityIntent.putExtra(
                "HasShadowBackground", hasShadowBackground);
        
        notificationDialogActivityIntent.putExtras(jobData);
        notificationDialogActivityIntent.putExtra(
                JobNotificationDialogActivity.EXTRA_JOB_INDEX, index);
        
        ActivityLauncher.startActivity(activity,
                notificationDialogActivityIntent, 0);
    }
    
    public void addJob(final Bundle jobData) {
        // Calls super.add rather than add, because add is overridden to call this method and would
        // recurse. The sort then moves the new job into place, newest first.
        super.add(jobData);
        Collections.sort(jobs, new JobCreatedComparator());
        notifyDataSetChanged();
    }
    
    @Override
    public void add(final Object o) {
        // Routes the base-class entry point through addJob so every insertion keeps the list
        // sorted; a non-Bundle argument throws ClassCastException.
        addJob((Bundle) o);
    }
    
    /**
     * Matches on id and category together, because each category has its own table with its own
     * autoincrement _id, so a local and a cloud job can share an id. Only the first match is
     * updated, and if none matches nothing is added.
     */
    public void updateJob(final Bundle jobData) {
        final int jobId = jobData.getInt("com.hpeprint.intent.extra.JOB_ID");
        final String category = jobData.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
        
        for (final Bundle bundle : jobs) {
            final int itemId = bundle.getInt("com.hpeprint.intent.extra.JOB_ID");
            final String itemCategory = bundle
                    .getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
            
            if (jobId == itemId && category.equals(itemCategory)) {
                
                bundle.putString("com.hpeprint.intent.extra.JOB_STATUS",
                        jobData.getString("com.hpeprint.intent.extra.JOB_STATUS"));
                bundle.putBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED",
                        jobData.getBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED"));
                bundle.putBoolean("com.hpeprint.intent.extra.JOB_IS_NEW",
                        jobData.getBoolean("com.hpeprint.intent.extra.JOB_IS_NEW"));
                
                // PPL rows also take the job-data bundle and cloud rows the status URL; other
                // categories copy only the status and the two flags.
                if (itemCategory.equals("com.hpeprint.intent.category.PPL")) {
                    bundle.putBundle(JobData.EXTRA_JOB_DATA,
                            jobData.getBundle(JobData.EXTRA_JOB_DATA));
                }
                
                if (itemCategory.equals("com.hpeprint.intent.category.CLOUD")) {
                    bundle.putString(PrintJob.EXTRA_STATUS_URL,
                            jobData.getString(PrintJob.EXTRA_STATUS_URL));
                }
                
                notifyDataSetChanged();
                
                break;
            }
        }
    }
    
    public void markDisplayed(final Bundle bundle) {
        sendAction(bundle, "com.hpeprint.intent.action.MARK_JOB_AS_DISPLAYED");
    }
    
    public void markViewed(final Bundle bundle) {
        sendAction(bundle, "com.hpeprint.intent.action.MARK_JOB_AS_VIEWED_ON_NOTIFICATION");
    }
    
    @Override
    public View getView(final int index, final View convertView, final ViewGroup parent) {
        
        final Bundle bundle = jobs.get(index);
        JobViewHolder holder;
        
        View view = convertView;
        
        // Child views are looked up only for newly inflated rows; recycled rows reuse the holder
        // stored in the view tag.
        if (view == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.job_history_entry, null);
            holder = new JobViewHolder(activity);
            holder.setResultImage((ImageView) view.findViewById(R.id.job_history_entry_img_result));
            holder.setProgressBar((ProgressBar) view.findViewById(R.id.job_history_entry_pgb_processing));
            holder.setFileLabel((TextView) view.findViewById(R.id.job_history_entry_lbl_file));
            holder.setPrinterLabel((TextView) view.findViewById(R.id.job_history_entry_lbl_printer));
            holder.setWhenLabel((TextView) view.findViewById(R.id.job_history_entry_lbl_when));
            view.setTag(holder);
            
        }
        else {
            holder = (JobViewHolder) view.getTag();
        }
        
        // Set on every bind, since a recycled holder may last have shown a job of another
        // category.
        holder.setStatusCallback(PrinterCategoryHelper.createCategoryHandler(bundle));
        holder.showStatus(bundle.getString("com.hpeprint.intent.extra.JOB_STATUS"));
        
        final ArrayList<Bundle> files = bundle.getParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES");
        // One file shows its own name; any other count, zero included, shows the formatted count,
        // so 3 files gives cNumberFiles filled with 3.
        holder.setFileText(files.size() == 1 ? (files.get(0))
                .getString("com.hpeprint.intent.extra.JOB_FILE_NAME")
                : String.format(activity.getString(R.string.cNumberFiles), files.size()));
        
        holder.setPrinterText(PrinterCategoryHelper.createCategoryMonitor(bundle).getLabel());
        // A missing created date reads as 0, so the elapsed time shown is the whole current epoch
        // time.
        holder.showElapsed(bundle.getLong("com.hpeprint.intent.extra.JOB_CREATED_DATE", 0));
        
        // Both branches set a background, so a recycled view never keeps the previous row's tint;
        // undisplayed jobs get the grey.
        view.setBackgroundResource(bundle.getBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED") ? android.R.color.transparent
                : R.color.unified_transparency_35_grey);
        
        return view;
    }
    
    /**
     * Caches one row's child views so rebinding skips findViewById; the text setters skip any
     * label that was not found in the layout.
     */
    private final class JobViewHolder {
        
        protected ImageView resultImage;
        protected ProgressBar progressBar;
        private StatusDisplay statusCallback;
        private TextView fileLabel;
        private TextView printerLabel;
        private TextView whenLabel;
        private final Context context;
        
        public JobViewHolder(final Context context) {
            this.context = context;
        }
        
        public void showElapsed(final long createdDate) {
            if (whenLabel != null) {
                // Milliseconds since creation; a job created 90000 ms ago passes 90000 to
                // formatDuration.
                final long elapsed = System.currentTimeMillis() - createdDate;
                whenLabel.setText(AndroidUtils.formatDuration(elapsed));
            }
        }
        
        public void setResultImage(final ImageView resultImage) {
            this.resultImage = resultImage;
        }
        
        public void setProgressBar(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }
        
        public void setFileLabel(final TextView fileLabel) {
            this.fileLabel = fileLabel;
        }
        
        public void setStatusCallback(final StatusDisplay statusCallback) {
            this.statusCallback = statusCallback;
        }
        
        public void showStatus(final String status) {
            // Both views are hidden first because a recycled row may still show the previous job's
            // icon or spinner; with no callback both stay hidden.
            resultImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            if (statusCallback != null) {
                statusCallback.showStatus(status, resultImage, progressBar);
            }
        }
        
        public void setPrinterLabel(final TextView printerLabel) {
            this.printerLabel = printerLabel;
        }
        
        public void setFileText(final String file) {
            if (fileLabel != null) {
                fileLabel.setText(file);
            }
        }
        
        public void setWhenLabel(final TextView whenLabel) {
            this.whenLabel = whenLabel;
        }
        
        public void setPrinterText(final String statusDescription) {
            if (printerLabel != null) {
                printerLabel.setText(statusDescription);
            }
        }
    }
    
    /**
     * Orders newest first by JOB_CREATED_DATE; a missing date counts as 0 and so sorts last.
     */
    private class JobCreatedComparator implements Comparator<Bundle> {
        
        public int compareCreated(final Bundle first, final Bundle second) {
            final long firstCreated = first.getLong(
                    "com.hpeprint.intent.extra.JOB_CREATED_DATE", 0);
            final long secondCreated = second.getLong(
                    "com.hpeprint.intent.extra.JOB_CREATED_DATE", 0);
            
            // Compares directly instead of casting a long difference to int, which could overflow;
            // 200 against 100 gives -1, so the job created at 200 comes first.
            return firstCreated > secondCreated ? -1 : firstCreated < secondCreated ? 1 : 0;
        }
        
        @Override
        public int compare(final Bundle first, final Bundle second) {
            return compareCreated(first, second);
        }
    }
    
}
