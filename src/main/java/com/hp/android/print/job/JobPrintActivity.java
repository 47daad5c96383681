/*
 * Runs a single print job and shows its progress, then leaves the screen when the job ends.
 * onCreate builds JobDetails from intent extras and clears two gates before printing: settings
 * validation against the local printer's loaded paper, and an optional background preprocessor.
 * checkReadyToPrint starts the print service only when both gates are open. ReplyHandler receives
 * the service's replies on its own looper, ignores replies whose submitId differs, and posts every
 * view change with runOnUiThread. Dialogs are kept by id in one SparseArray. cancelJob stops
 * pending work and sends a cancel intent. Instance state carries the UUID, validation flag,
 * processed details, start time and cancel flag.
 */
package com.hp.android.print.job;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.cropimage.ImageEditionTO;
import com.hp.android.print.email.EmailProvider;
import com.hp.android.print.file.FileUtils;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.discovery.CapabilitiesFetcher;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.CollectionUtils;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.FileNameUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.LooperFactory;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.widget.PromotionView;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperTray;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.eprint.utils.Condition;
import com.hp.eprint.utils.InternetController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class JobPrintActivity extends Activity {

    /**
     * Reply codes for upload start, progress and finish, dispatched in ReplyHandler.handleMessage;
     * they are public so that other classes can reference them.
     */
    public static final int MSG_UPLOAD_STARTED = 1929379844;

    public static final int MSG_UPLOAD_PROGRESS = 1929379845;

    public static final int MSG_UPLOAD_FINISHED = 1929379846;

    /**
     * Window after jobStartTime during which cancelJob holds back the cancel intent until a full
     * second has passed since the service start.
     */
    private static final long ONE_SECOND_MS = 1000;

    /**
     * Delay before goAway leaves once the success message is shown while the window has focus.
     */
    private static final int GO_AWAY_DELAY_MS = 4000;

    /**
     * Percentage scale used by showPrintingProgress and UploadProgressReceiver;
     * handleUploadStarted replaces it with the byte count.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * Dialog ids act as keys both for the createDialog switch and for the dialogs map;
     * blocked-reason string resource ids are passed to createDialog as ids too, so they share one
     * key space with these values.
     */
    private static final int DIALOG_NOT_ACTIVATED = 6000;

    private static final int DIALOG_NO_INTERNET = 6001;

    private static final int DIALOG_COULDNT_COMPLETE = 6002;

    private static final int DIALOG_CANCEL_JOB = 6003;

    private static final int DIALOG_INVALID_SETTINGS = 6004;

    /**
     * Thresholds and unit suffixes shared by formatSize and getInitialSize, so the same size
     * always gets the same unit.
     */
    private static final int BYTES_PER_MB = 1048576;

    private static final int BYTES_PER_KB = 1024;

    private static final String UNIT_MB = "MB";

    private static final String UNIT_KB = "KB";

    private static final String UNIT_BYTES = "B";

    private static final String TAG = JobPrintActivity.class.getName();

    /**
     * Saved-state keys are prefixed with the class name so they cannot clash with keys the
     * framework stores in the same Bundle.
     */
    private static final String KEY_SETTINGS_VALIDATED = TAG + "#SettingsValidationCompleted";

    private static final String KEY_PROCESSED_JOB_DETAILS = TAG + "#ProcessedJobDetails";

    private static final String KEY_JOB_START_TIME = TAG + "#JobStartTime"; // Used for checking if print service already running

    private static final String KEY_JOB_CANCELLED = TAG + "#JobCancelled";

    private static final String KEY_JOB_PROCESSING_UUID = TAG + "#JobProcessingUuid"; // Used to identify job in intents

    /**
     * The three receivers are registered in onCreate and unregistered in onDestroy; the
     * queued-cancel receiver uses the application context on both sides.
     */
    private final QueuedJobCanceledReceiver queuedCanceledReceiver = new QueuedJobCanceledReceiver();

    private final ActivationReceiver activationReceiver = new ActivationReceiver();

    private final UploadProgressReceiver uploadProgressReceiver = new UploadProgressReceiver();

    /**
     * Default dismiss listener for simple dialogs; it only logs, so closing those dialogs leaves
     * the job untouched.
     */
    private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(final DialogInterface dialog) {
            Logger.info(TAG, "::defaultOnDismissListener:onDismiss: " + dialog);
        }
    };

    /**
     * Starts as the launching intent and is later replaced by the intent from a queued reply and
     * by the completion intent; the service, cancel and home intents are all built from whichever
     * value it holds at that moment.
     */
    private Intent jobIntent;

    private CombinedPrinter printer;

    /**
     * Total upload size in bytes, set by handleUploadStarted and UploadProgressReceiver, and read
     * by formatSize and getInitialSize to pick the unit.
     */
    private long fileSize;

    private String fileSizeText;

    private String transferringFormat;

    /**
     * Number of printable URIs after the page range is applied; it feeds the file label and the
     * success message.
     */
    private int fileCount;

    /**
     * Tracks focus so that completion either leaves at once (focused) or is deferred to
     * onWindowFocusChanged.
     */
    private boolean windowFocused;

    /**
     * Set when success could not lead away immediately, or when the PPL details screen returned
     * done; onWindowFocusChanged then navigates away.
     */
    private boolean jobFinished;

    /**
     * Set by the completion reply; once true, back press finishes directly instead of asking to
     * stop printing.
     */
    private boolean jobCompleted;

    /**
     * True when EprintApplication's enabled flag is off; it picks startHomeActivity over
     * finishTask when leaving.
     */
    private boolean returnToHome;

    /**
     * Set by the rendering reply; handleJobError combines it with the account check to choose the
     * not-activated dialog.
     */
    private boolean rendering;

    private TextView statusText;

    private ProgressBar progressBar;

    private ProgressBar processingBar;

    private ImageView cancelButton;

    private JobDetails jobDetails;

    private NfcHelper nfcHelper;

    private PromotionView promotionView;

    /**
     * Timestamp of this activity instance, written into the job intent; ReplyHandler drops replies
     * carrying any other value.
     */
    private long submitId;

    private Button hideButton;

    private TextView fileTextView;

    private TextView fileNameText;

    private FrameLayout progressContainer;

    private LinearLayout buttonsContainer;

    /**
     * Non-null once leaving is scheduled, which makes later goAway calls no-ops.
     */
    private GoAwayHandler goAwayHandler;

    /**
     * Created on the first service start and restored from saved state; cancelJob adds it to the
     * cancel intent so the service can identify the job.
     */
    private String processingUuid;

    /**
     * Recorded so onSaveInstanceState saves only details that went through a preprocessor.
     */
    private boolean hasPreprocessor;

    /**
     * Together with settingsValidated, this is one of the two gates checkReadyToPrint requires
     * before startPrintService runs.
     */
    private boolean jobDetailsReady;

    private boolean settingsValidated;

    /**
     * Non-null only while the preprocessor task runs; cancelJob and onDestroy cancel it through
     * this reference.
     */
    private JobDetailsTask detailsTask;

    /**
     * Non-null only while a capabilities fetch is pending; its callback clears it, so a later
     * cancel skips a fetch that has already finished.
     */
    private CapabilitiesFetcher capabilitiesFetcher;

    protected String printingFormat;

    /**
     * Created in onCreate only after job details exist; onDestroy uses a non-null handler as the
     * sign that the receivers were registered.
     */
    private ReplyHandler replyHandler = null;

    private Messenger replyMessenger = null;

    /**
     * Attached by createDialog to every dialog that reaches the shared setup; cancelling such a
     * dialog restores the indeterminate printing state before dismissing it.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(final DialogInterface dialog) {
            Logger.info(TAG, "::defaultOnCancelListener:onCancel: " + dialog);
            processingBar.setVisibility(View.VISIBLE);
            statusText.setText(R.string.cPrintingEllipsis);
            progressBar.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            dialog.dismiss();
        }
    };
    
    /**
     * Dialogs by id; createDialog reuses an id that is still showing, and dismissAllDialogs
     * empties the map.
     */
    private final SparseArray<AlertDialog> dialogs = new SparseArray<>();
    
    /**
     * Once set, startPrintService refuses to start, so a gate that opens after a cancel never
     * launches the job; it is also saved across recreation.
     */
    private boolean cancelRequested = false;

    /**
     * Zero until startPrintService runs; cancelJob measures the time since service start from it.
     */
    private long jobStartTime = 0;

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            Logger.info(TAG, "::OnClickListener:onClick");
            // Cancel asks for confirmation through DIALOG_CANCEL_JOB rather than cancelling at
            // once; hide leaves with no delay.
            if (v.getId() == R.id.job_print_btn_cancel) {
                Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTING_STOP_PRINTING);
                startService(intent);
                createDialog(DIALOG_CANCEL_JOB);
            } else if (v.getId() == R.id.job_print_btn_hide) {
                goAway(0);
            }
        }
    };    

    /**
     * @return the size formatted in MB, KB or B
     */
    private String formatSize(final long fileSize) {
        // The unit is chosen from the fileSize field while the argument is what gets divided. With
        // both at 5000, 5000/1024 gives 4KB by integer division; 1572864 gives 1.50MB.
        Logger.info(TAG, "::getFormattedSize");
        final String formattedSize;
        if (this.fileSize >= BYTES_PER_MB) {
            formattedSize = String.format(Locale.getDefault(), "%.2f%s", fileSize / (float) BYTES_PER_MB, UNIT_MB);
        } else if (this.fileSize >= BYTES_PER_KB) {
            formattedSize = String.format(Locale.getDefault(), "%d%s", fileSize / BYTES_PER_KB, UNIT_KB);
        } else {
            formattedSize = String.format(Locale.getDefault(), "%d%s", fileSize, UNIT_BYTES);
        }
        return formattedSize;
    }

    /**
     * For PPL jobs the details screen opens only when focused; otherwise onWindowFocusChanged
     * opens it later, because jobCompleted is already set.
     */
    private void onJobCompleted(final Message msg, final Intent intentObj) {
        Logger.info(TAG, "::setupSuccessScreen");
        jobIntent = intentObj;

        if (printer.getPrintPath() != PrintCategory.PPL) {
            setupSuccessMessage();
        } else {
            if (windowFocused) {
                openPplDetails();
            }
        }
    }

    private void startDetailsTask(@NonNull JobDetailsCallback callback) {
        // The task works on jobDetails.copy() instead of the field; the result replaces the field
        // only in onProcessed, which runs on the UI thread.
        detailsTask = new JobDetailsTask(jobDetails.copy(), callback, new JobDetailsTask.DetailsCallback() {

            @Override
            public void onProcessed(@NonNull final JobDetails result) {
                JobPrintActivity.this.jobDetails = result;
                JobPrintActivity.this.jobDetailsReady = true;
                JobPrintActivity.this.detailsTask = null;

                Logger.error(TAG, "Job details processed");

                checkReadyToPrint();
            }
        });

        // The thread pool lets the preprocessor run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks for a loaded tray. Any loaded tray makes settingsEnabled true, and a loaded tray with
     * the requested size makes paperLoaded true. Only "trays loaded but none match" stops for the
     * user. With no trays, or none loaded, validation passes silently.
     */
    private void validateSettings(@NonNull final PrinterCapabilities capabilities) {
        PaperSize paper = jobDetails.getJobSetupData().getPaperSize();
        Set<PaperTray> medias = capabilities.getMedias();

        boolean settingsEnabled = false;
        boolean paperLoaded = false;

        if (CollectionUtils.isNotEmpty(medias)) {
            for (PaperTray media : medias) {
                if (media.isLoaded()) {
                    settingsEnabled = true;

                    if (paper.equals(media.getPaperSize())) {
                        paperLoaded = true;
                        break;
                    }
                }
            }
        }

        // Example: A4 requested, only a Letter tray loaded gives settingsEnabled true and
        // paperLoaded false, so the dialog appears. "Print anyway" opens the validation gate,
        // while cancel or back finishes the activity.
        if (!paperLoaded && settingsEnabled) {
            String mediaName = paper.getDisplayName(this);
            DialogUtils.showTwoButtonDialog(this, String.format(getString(R.string.cPaperIsNotLoadedTitleFormat), mediaName),
                    getString(R.string.cPrintoutNotMatchDescrition), R.string.cPrintAnywayButtonTitle, R.string.cCancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settingsValidated = true;

                            Logger.error(TAG, "Settings validation is skipped by user request");

                            checkReadyToPrint();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isFinishing()) {
                                finish();
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (!isFinishing()) {
                                finish();
                            }
                        }
                    }).setCanceledOnTouchOutside(false);
            
            // Returns without opening the gate; printing waits for the user's choice in the
            // dialog.
            return;
        }

        // Reached both when the requested paper is loaded and when no loaded tray was reported.
        Logger.error(TAG, "Obtained settings are insufficient, skip validation");

        settingsValidated = true;
        checkReadyToPrint();
    }

    /**
     * A failed or empty fetch does not block printing: the gate opens and checkReadyToPrint
     * proceeds.
     */
    private void fetchCapabilities(@NonNull LocalPrinter printer) {
        capabilitiesFetcher = new CapabilitiesFetcher(printer);
        capabilitiesFetcher.setCallback(new CapabilitiesFetcher.Callback() {

            @Override
            public void onResult(@Nullable PrinterCapabilities result, @Nullable Exception error) {
                capabilitiesFetcher = null;

                if (result == null || error != null) {
                    Logger.error(TAG, "Unable to resolve device capabilities, trying to print");

                    settingsValidated = true;
                    checkReadyToPrint();
                } else {
                    Logger.error(TAG, "Validating obtained settings");

                    validateSettings(result);
                }
            }
        });

        capabilitiesFetcher.fetch();
    }

    /**
     * Runs the preprocessor off the UI thread. Its Condition reports isCancelled(), so deliver can
     * stop early after cancelJob or onDestroy cancels the task. A cancelled AsyncTask skips
     * onPostExecute, so a cancelled run never updates the activity.
     */
    private static class JobDetailsTask extends AsyncTask<Void, Void, JobDetails> {

        private final JobDetails jobDetails;

        private final JobDetailsCallback preprocessor;

        private final DetailsCallback callback;

        JobDetailsTask(@NonNull final JobDetails jobDetails, @NonNull final JobDetailsCallback preprocessor, @NonNull final DetailsCallback callback) {
            this.jobDetails = jobDetails;
            this.preprocessor = preprocessor;
            this.callback = callback;
        }

        protected JobDetails processDetails(Void... params) {
            preprocessor.deliver(jobDetails, new Condition() {

                @Override
                public boolean isSet() {
                    return isCancelled();
                }
            });

            return jobDetails;
        }

        protected void notifyResult(JobDetails result) {
            callback.onProcessed(result);
        }

        @Override
        protected JobDetails doInBackground(Void... params) {
            return processDetails(params);
        }

        @Override
        protected void onPostExecute(JobDetails result) {
            notifyResult(result);
        }

        interface DetailsCallback {

            void onProcessed(@NonNull JobDetails result);
        }
    }

    /**
     * Dialogs that are not showing are simply dropped from the map. Clearing listeners first stops
     * the DIALOG_COULDNT_COMPLETE dismiss listener from calling cancelJob during teardown;
     * GoAwayHandler passes false and keeps listeners.
     */
    private void dismissAllDialogs(boolean clearListeners) {
        Logger.info(TAG, "::dismissAllAlterDialogs:");
        AlertDialog current;
        for (int i = 0, size = dialogs.size(); i < size; ++i) {
            current = dialogs.valueAt(i);
            if (current.isShowing()) {
                if (clearListeners) {
                    current.setOnDismissListener(null);
                }
                current.dismiss();
            }
        }
        dialogs.clear();
    }

    /**
     * Only the first call schedules; later delays are ignored because the handler stays set.
     */
    private void goAway(int delay) {
        Logger.info(TAG, "::goAway");
        if (goAwayHandler == null) {
            goAwayHandler = new GoAwayHandler(this);
            goAwayHandler.sendEmptyMessageDelayed(0, delay);
        }
    }

    private static boolean isAccountRegistered() {
        return EprintAccounts.isRegistered(EprintApplication.getAppContext());
    }

    private void cancelJob() {
        // The flag is set first, so a gate callback still in flight cannot start the service after
        // this point.
        cancelRequested = true;

        if (capabilitiesFetcher != null) {
            capabilitiesFetcher.cancel();
            capabilitiesFetcher = null;
        }

        if (detailsTask != null) {
            detailsTask.cancel(false);
            detailsTask = null;
        }

        final PrintCategory category = printer.getPrintPath();
        if (category == PrintCategory.LOCAL) {
            NfcHelper.setPrinting(false);
        }

        startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_JOB_CANCELLED));

        Logger.info(TAG, "Requesting cancel for job UUID = " + jobIntent.getStringExtra("print-job-handle"));

        Intent cancel = IntentUtils.createIntent(this, "org.ralvino.intent.action.CANCEL_JOB", category.getIntentCategory());
        cancel.putExtras(jobIntent.getExtras());

        if (processingUuid != null) {
            cancel.putExtra("com.hpeprint.intent.extra.JOB_PROCESSING_UUID", processingUuid);
        }

        // Example: a service started 300 ms ago gives delta 300 and a delay of 700 ms. A
        // jobStartTime of 0 (never started) makes delta huge, so the intent goes out immediately.
        long delta = System.currentTimeMillis() - jobStartTime;
        if (delta > 0 && delta < ONE_SECOND_MS) {
            final Context appContext = getApplicationContext();
            final Intent cancelIntent = cancel;

            final long delay = ONE_SECOND_MS - delta;

            Logger.error(TAG, "Print service recently started, cancel it with delay " + delay);

            // Sleeps on a pool thread with the application context, so the delayed cancel does not
            // depend on this activity still existing.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        // Simply cease waiting
                        return;
                    } finally {
                        // Sent from finally, so the cancel intent still goes out when the sleep is
                        // interrupted.
                        appContext.startService(cancelIntent);
                    }
                }
            });
        } else {
            Logger.error(TAG, "Print service started, cancel it immediately");

            startService(cancel);
        }

        // runOnUiThread runs at once when already on the UI thread; the toast and finish happen
        // only if ActivityTracker still reports this activity as running.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ActivityTracker.isRunning(JobPrintActivity.this)) {
                    UiUtils.showToast(JobPrintActivity.this, getString(R.string.cPrintingIsCanceled));
                    finishActivity();
                }
            }
        });
    }

    /**
     * The result comes back in onActivityResult, which sets jobFinished; regaining focus then
     * navigates away.
     */
    private void openPplDetails() {
        Logger.info(TAG, "::setupPplJobDetails");
        final Intent intent = new Intent(this, PplJobDetailsActivity.class);
        intent.putExtras(jobIntent);
        intent.putExtra(PplJobDetailsActivity.EXTRA_DISPLAY_ONLY, true);
        ActivityLauncher.startForResult(this, intent, 0);
    }

    private void startHomeActivity() {
        Logger.info(TAG, "::startHomeScreenActivity");
        Logger.info(TAG, "Print job finished. Redirecting user to the home screen");
        // Only printer extras are carried to home; CLEAR_TOP removes the activities above an
        // existing home instance.
        Intent intent = IntentUtils.copyPrinterExtras(jobIntent);
        intent.setClass(this, ActivityLauncher.getHomeActivity());
        int flags = intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        ActivityLauncher.launchHome(this, intent, flags);
    }

    private void finishTask() {
        Logger.info(TAG, "::finishTask");
        Logger.info(TAG, "Print job finished. Redirecting user to where (s)he came from");
        setResult(Activity.RESULT_OK);
        finishActivity();
    }

    /**
     * Only the LOCAL path switches networks, so only it reconnects.
     */
    private void returnToPreviousNetwork() {
        Logger.info(TAG, "::returnToPreviousNetwork");
        PrintCategory category = printer.getPrintPath();
        if (category == PrintCategory.LOCAL) {
            Logger.info(TAG, "Reconnecting to original network");
            nfcHelper.disconnectFromNetwork();
        }
    }

    /**
     * Listeners are cleared so closing dialogs here cannot start a cancel.
     */
    private void finishActivity() {
        Logger.info(TAG, "::finishActivity");
        dismissAllDialogs(true);
        finish();
    }

    /**
     * Configures the view elements to be used for printing (progress bars and such)
     */
    private void setupViewControls() {
        // Binds views and fills the file label. One URI shows the first printable's file name,
        // falling back to the URI's last path segment; several show a count, e.g. 3 images use
        // cNumberPhotos with 3. Email jobs take the icon from the current provider.
        Logger.info(TAG, "::setupViewControls");
        statusText = (TextView)findViewById(R.id.job_print_lbl_status);
        progressBar = (ProgressBar)findViewById(R.id.job_print_pgb_status);
        progressBar = (ProgressBar)findViewById(R.id.job_print_pgb_status);
        processingBar = (ProgressBar)findViewById(R.id.job_print_pgb_processing);

        final ArrayList<Uri> uris = PrintUriUtils.getPrintableFileUris(jobDetails.applyPageRange());
        fileCount = uris.size();

        FileType printType = jobDetails.getPrintType();
        final String name;
        if (uris.size() == 1) {
            List<PrintFile> printables = jobDetails.getPrintableList();
            if (printables != null && printables.size() > 0) {
                File file = printables.get(0).getFile();
                name = file.getName();
            } else {
                name = uris.get(0).getLastPathSegment();
            }
        } else if (printType.isImage()) {
            name = String.format(getString(R.string.cNumberPhotos), fileCount);
        } else {
            name = String.format(getString(R.string.cNumberFiles), fileCount);
        }

        int fileIcon;
        if (printType != FileType.EMAIL) {
            fileIcon = FileUtils.getPrintingIcon(printType);
        } else {
            final EmailProvider provider = PendingActionsManager.getCurrent().getEmailProvider();
            if (provider != null) {
                fileIcon = provider.getThumbIconRes();
            } else {
                // In case we are erroneously faced with an email without provider
                fileIcon = R.drawable.ic_menu_files_others_printing;
            }
        }

        fileNameText = (TextView)findViewById(R.id.printing_fileinfo_name);
        if (fileNameText != null) {
            fileNameText.setText(name);
        }

        ImageView fileIconView = (ImageView)findViewById(R.id.printing_fileinfo_icon);
        if (fileIconView != null) {
            fileIconView.setImageResource(fileIcon);
        }

        cancelButton = (ImageView)findViewById(R.id.job_print_btn_cancel);
        cancelButton.setOnClickListener(buttonClickListener);
        hideButton = (Button)findViewById(R.id.job_print_btn_hide);
        buttonsContainer = (LinearLayout)findViewById(R.id.job_print_ctn_buttons);

        transferringFormat = getString(R.string.cTransferringNumberOfNumber);
        printingFormat = getString(R.string.cPrintingNumberOfNumber);
        promotionView = (PromotionView)findViewById(R.id.job_print_promotion_view);
        promotionView.promote(jobDetails);

        fileTextView = (TextView)findViewById(R.id.printing_file_text);

        progressContainer = (FrameLayout)findViewById(R.id.job_print_ctn_status_progress);

        // Must run after progressContainer, fileNameText, fileTextView and buttonsContainer are
        // assigned, because it reads all four.
        verifyFileTitleVisibility();

        // The hide button starts disabled; it is enabled once the print service is started
        if (!NfcHelper.hasChangedNetworks() && !EprintApplication.getWifiDirectManager().isReadyToConnect()) {
            hideButton.setEnabled(false);
            hideButton.setOnClickListener(buttonClickListener);
        } else {
            hideButton.setEnabled(false);
        }
    }

    /**
     * Called from every gate (onCreate, task result, validation, fetch failure, activation
     * broadcast); it starts printing only when both flags are true.
     */
    private void checkReadyToPrint() {
        if (settingsValidated && jobDetailsReady) {
            startPrintService();
        }
    }

    private void startPrintService() {
        if (cancelRequested) {
            Logger.error(TAG, "::startPrintService - Job is cancelled");
            return;
        }

        Exception ex = new Exception();
        Logger.error(TAG, "::startPrintService " + ex.getStackTrace());

        final String category = printer.getPrintPath().getIntentCategory();
        // Works on a copy, so the category and class added here never land on the stored
        // jobIntent, which later serves as the base for cancel and home intents.
        Intent jobIntent = new Intent(this.jobIntent);
        jobIntent.setPackage(EprintApplication.getAppContext().getPackageName());
        jobIntent.addCategory(category);
        jobIntent.setClass(this, IntentUtils.getServiceClassForCategory(category));
        // The Messenger wraps ReplyHandler; service replies arrive through it, carrying the
        // submitId placed in the job intent in onCreate.
        jobIntent.putExtra("org.ralvino.intent.extra.REPLY_TO", replyMessenger);
        jobIntent.putExtras(jobDetails.getJobExtras());

        // The UUID is generated only once, so restarting after recreation reuses the saved value.
        if (processingUuid == null) {
            // Assign new UUID, store it for save/restore
            processingUuid = UUID.randomUUID().toString();
            jobIntent.putExtra("com.hpeprint.intent.extra.JOB_PROCESSING_UUID", processingUuid);
        }

        Logger.info(TAG, "Starting printing service: " + jobIntent + "[" + DialogUtils.bundleToString(jobIntent.getExtras()) + "]");

        startService(jobIntent);
        if (hideButton != null && hideButton.hasOnClickListeners()) {
            hideButton.setEnabled(true);
        }

        // Recorded after startService; cancelJob uses it to delay a cancel sent within the first
        // second.
        jobStartTime = System.currentTimeMillis();
    }

    private void verifyFileTitleVisibility() {
        // Only 7-inch tablets switch the file title on and off depending on the layout
        Logger.info(TAG, "::verifyFileTitleVisibility");
        // Re-run from onConfigurationChanged. In portrait it hides the title and anchors the
        // progress area left of the buttons. In landscape it shows the title and centres the area.
        // A rule value of 0 removes that rule.
        final boolean hideFileTitle = DialogUtils.getScreenSize(this) == DialogUtils.ScreenSize.TABLET7;
        if (hideFileTitle) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)progressContainer.getLayoutParams();
            if (DialogUtils.isPortrait()) {
                // Compact layout: always hide file name
                fileNameText.setVisibility(View.GONE);
                fileTextView.setVisibility(View.GONE);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                params.addRule(RelativeLayout.LEFT_OF, buttonsContainer.getId());
            } else {
                fileNameText.setVisibility(View.VISIBLE);
                fileTextView.setVisibility(View.VISIBLE);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.RIGHT_OF, 0);
                params.addRule(RelativeLayout.LEFT_OF, 0);
            }
        }
    }

    /**
     * Switches to the 0–100 percentage scale that UploadProgressReceiver fills.
     */
    private void showPrintingProgress() {
        Logger.info(TAG, "::showPrintingProgress");
        statusText.setText(R.string.cSendingEllipsis);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setMax(MAX_PROGRESS);
    }

    private void showCanceling() {
        Logger.info(TAG, "::showCanceling");
        processingBar.setVisibility(View.VISIBLE);
        statusText.setText(R.string.cCancelingEllipsis);
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Posted to the UI thread because it may be reached from ReplyHandler's looper. Non-cloud jobs
     * take their text from JobResult; cloud jobs use the sent-to-printer strings, with isImage
     * taken from the completion intent's MIME type. Without focus, leaving is deferred through
     * jobFinished.
     */
    private void setupSuccessMessage() {
        Logger.info(TAG, "::setupSuccessMessage");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.info(TAG, "::setupSuccessMessage:run");
                findViewById(R.id.job_print_lbl_status).setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                processingBar.setVisibility(View.GONE);
                if (UiUtils.isPhone()) {
                    hideButton.setVisibility(View.INVISIBLE);
                }
                findViewById(R.id.job_print_img_success).setVisibility(View.VISIBLE);
                findViewById(R.id.job_print_lbl_success).setVisibility(View.VISIBLE);

                boolean isImage = jobIntent.getType().startsWith("image");
                String message;
                if (printer.getPrintPath() != PrintCategory.CLOUD) {
                    message = JobResult.getMessage(JobResult.SUCCESS.name(), fileCount, isImage);
                } else {
                    int messageId = isImage ? R.string.cSuccessNumberPhotoSentPrinter
                            : R.string.cSuccessNumberDocsSentPrinter;
                    message = String.format(getString(messageId), fileCount);
                }

                TextView successText = (TextView)findViewById(R.id.job_print_lbl_success_msg);
                successText.setVisibility(View.VISIBLE);
                successText.setText(message);

                if (windowFocused) {
                    goAway(GO_AWAY_DELAY_MS);
                } else {
                    jobFinished = true;
                }
            }
        });
    }

    private String getInitialSize() {
        Logger.info(TAG, "::getInitialSize");
        // Uses the same thresholds as formatSize; e.g. 2097152 bytes gives "0MB".
        return "0" + (fileSize >= BYTES_PER_MB ? UNIT_MB : fileSize >= BYTES_PER_KB ? UNIT_KB : UNIT_BYTES);
    }

    /**
     * Built on ReplyHandler's thread, so the no-argument Handler binds to that looper and
     * onJobCompleted runs there after the delay. A weak reference keeps the activity from being
     * held by a queued message.
     */
    private static class PrintJobCompleteHandler extends Handler {

        private final WeakReference<JobPrintActivity> activityRef;

        private final Intent intent;

        public PrintJobCompleteHandler(final JobPrintActivity activity, final Intent intent) {
            Logger.info(TAG, "::PrintJobCompleteHandler");
            activityRef = new WeakReference<JobPrintActivity>(activity);
            this.intent = intent;
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "::PrintJobCompleteHandler:handleMessage");
            activityRef.get().onJobCompleted(msg, intent);
        }
    }

    /**
     * Runs on the looper from LooperFactory.createLooper, which onDestroy quits; every view change
     * is therefore posted with runOnUiThread. The weak reference lets the activity be collected
     * while messages are pending.
     */
    private static final class ReplyHandler extends Handler {

        private final WeakReference<JobPrintActivity> activityRef;

        /**
         * Error messages are put here on the handler's thread and polled on the UI thread, one
         * poll per posted runnable, so dialogs follow the arrival order.
         */
        private LinkedBlockingQueue<Message> messageQueue = new LinkedBlockingQueue<>();

        public ReplyHandler(JobPrintActivity activity) {
            super(LooperFactory.createLooper("$" + ReplyHandler.class.getSimpleName()));
            activityRef = new WeakReference<JobPrintActivity>(activity);
            Logger.info(TAG, "::ReplyHandler");
        }

        private void handleJobCompleted(final Message msg, final JobPrintActivity activity, final Intent intentObj) {
            Logger.info(TAG, "::resultJobCompleted");
            // Set before anything else, so a back press during the 500 ms delay finishes instead
            // of offering to cancel.
            activity.jobCompleted = true;
            try {
                activity.dismissDialog(DIALOG_CANCEL_JOB);
            } catch (IllegalArgumentException e) {
                // The cancel dialog was never shown
            }
            // A non-PPL bar that is not full is filled first and completion waits 500 ms so the
            // full bar is seen; a full bar, or a PPL job, completes at once.
            if (activity.printer.getPrintPath() != PrintCategory.PPL
                    && activity.progressBar.getProgress() != activity.progressBar.getMax()) {

                activity.progressBar.setProgress(activity.progressBar.getMax());
                new PrintJobCompleteHandler(activity, intentObj).sendEmptyMessageDelayed(0, 500);

            } else {
                activity.onJobCompleted(msg, intentObj);
            }
        }

        private void handleJobRendering(final JobPrintActivity activity) {
            Logger.info(TAG, "::resultJobRendering");
            activity.rendering = true;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.info(TAG, "::resultJobRendering:run");
                    activity.statusText.setText(R.string.cProcessingEllipsis);
                }
            });
        }

        /**
         * Builds the analytics label. Web jobs use the HTML_PDF label with size 0, images use the
         * MIME type and file length, and other files use the lowercased extension, e.g.
         * "Report.PDF" gives "pdf". registration is the "Y"/"N" value chosen in handleJobError.
         */
        private void reportError(final String registration, final JobPrintActivity activity) {
            long fileSize = 0;
            FileType printType = activity.jobDetails.getPrintType();
            PrintFile printFile = activity.jobDetails.getPrintableList().get(0);
            String mimeTypeOrExtension;
            if (printType.isEprintWeb() || printType.isImage()) {
                if (printType.isEprintWeb()) {
                    mimeTypeOrExtension = AnalyticsIntents.AnalyticsLabel.HTML_PDF.getLabel();
                } else {
                    mimeTypeOrExtension = printFile.getMimeType();
                    fileSize = printFile.getFile().length();
                }
            } else {
                mimeTypeOrExtension = FileNameUtils.getExtension(printFile.getFile().getName()).toLowerCase(Locale.US);
                fileSize = printFile.getFile().length();
            }
            Intent tempIntent = AnalyticsIntents.formattedPageIntent(
                    AnalyticsIntents.PageUrl.URL_PRINTING_PRINTING_PAGE_ERROR.getUrl(),
                    mimeTypeOrExtension, registration, PrintUriUtils.sizeToRange(fileSize));
            EprintApplication.getAppContext().startService(tempIntent);
        }

        private void handleJobQueued(final Message msg, final JobPrintActivity activity) {
            Logger.info(TAG, "::resultJobQueued");
            // Replaces jobIntent with the queued reply's intent, so cancelJob and the receivers
            // then match against its extras, such as JOB_ID.
            activity.jobIntent = (Intent)msg.obj;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.info(TAG, "::resultJobQueued:run");
                    activity.progressBar.setProgress(activity.progressBar.getMax());
                    activity.processingBar.setVisibility(View.VISIBLE);
                    activity.statusText.setText(R.string.cPrintingEllipsis);
                    activity.progressBar.setVisibility(View.INVISIBLE);
                    activity.statusText.setVisibility(View.VISIBLE);
                    activity.cancelButton.setVisibility(View.VISIBLE);
                }
            });
        }

        private void handleJobSubmitted(final JobPrintActivity activity) {
            Logger.info(TAG, "::resultJobSubmitted");
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.info(TAG, "::resultJobSubmitted:run");
                    activity.statusText.setText(R.string.cSendingEllipsis);
                    // Only PPL switches from the indeterminate bar to the 0–100 progress bar here.
                    if (activity.printer.getPrintPath() == PrintCategory.PPL) {
                        activity.processingBar.setVisibility(View.GONE);
                        activity.showPrintingProgress();
                    }
                }
            });
        }

        private void handleJobError(final Message msg, final JobPrintActivity activity) {
            Logger.info(TAG, "::resultJobError: " + msg);
            // Errors for an activity that is gone, not running or finishing are dropped without a
            // dialog.
            if (activity == null || !ActivityTracker.isRunning(activity) || activity.isFinishing()) {
                Logger.info(TAG, "jobPrint isn't running, so cancelling the message");
            } else if (msg == null) {
                Logger.info(TAG, "Message is null");
            }
            else {
                try {
                    // A copy is queued because the looper recycles msg once handleMessage returns,
                    // while the UI runnable reads it later.
                    Message copy = new Message();
                    copy.what = msg.what;
                    copy.obj = msg.obj;

                    Logger.info(TAG, "Enqueue: " + copy.what + ", " + copy.obj);

                    messageQueue.put(copy);
                } catch (InterruptedException e) {
                    Logger.warning(TAG, "Failed to enqueue message", e);
                    return;
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Logger.info(TAG, "::resultJobError:run");
                        boolean handled = false;
                        boolean spoolAreaFull = false;
                        String reportedError = "N";
                        activity.statusText.setVisibility(View.INVISIBLE);
                        activity.progressBar.setVisibility(View.INVISIBLE);
                        activity.processingBar.setVisibility(View.GONE);
                        activity.cancelButton.setVisibility(View.INVISIBLE);

                        Message msg = messageQueue.poll();
                        if (msg == null) {
                            Logger.warning(TAG, "Failed to dequeue message");
                            return;
                        }

                        Logger.info(TAG, "Dequeue: " + msg.what + ", " + msg.obj);

                        // Checks run in order: code 1946157065 with no internet gives the
                        // no-internet dialog and "Y" for analytics; a rendered job on an
                        // unregistered account gives the not-activated dialog; code 1946157066
                        // gives the invalid-settings dialog.
                        if (msg.what == 1946157065
                                && !InternetController.getInstance().hasInternet()) {
                            handled = true;
                            reportedError = "Y";
                            activity.createDialog(DIALOG_NO_INTERNET);
                        } else if (activity.rendering && !isAccountRegistered()) {
                            handled = true;
                            activity.createDialog(DIALOG_NOT_ACTIVATED);
                        } else if (msg.what == 1946157066) {
                            handled = true;
                            activity.createDialog(DIALOG_INVALID_SETTINGS);
                        }

                        // Blocked-info extras can add a specific dialog whose id is a string
                        // resource. A single "spool-area-full" reason under code 1946157060 only
                        // suppresses the generic dialog below.
                        if (msg.obj != null && msg.obj instanceof Intent) {
                            Intent message = (Intent)msg.obj;
                            if (message.hasExtra("print-job-blocked-info")) {
                                String[] errors = message.getExtras().getStringArray("print-job-blocked-info");
                                int stringId = PrintIntents.getBlockedReasonResId(errors);
                                if (stringId != -1) {
                                    handled = true;
                                    activity.createDialog(stringId);
                                } else if (msg.what == 1946157060
                                        && errors != null && errors.length == 1) {
                                    if ("spool-area-full".equals(errors[0])) {
                                        spoolAreaFull = true;
                                    }
                                }
                            }
                        }

                        // The generic dialog is the fallback; dismissing it runs cancelJob through
                        // its listener.
                        if (!handled && !spoolAreaFull) {
                            activity.createDialog(DIALOG_COULDNT_COMPLETE);
                        }

                        // Every error except code 1946157066 is reported to analytics.
                        if (msg.what != 1946157066) {
                            reportError(reportedError, activity);
                        }
                    }
                });
            }

        }

        private void handleUploadFinished(final JobPrintActivity activity) {
            Logger.info(TAG, "::resultJobUploadFinished");
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.info(TAG, "::resultJobUploadFinished:run");
                    activity.statusText.setText(String.format(activity.transferringFormat, activity.fileSizeText,
                            activity.fileSizeText));
                    activity.progressBar.setProgress(activity.progressBar.getMax());
                    activity.statusText.setText(R.string.cProcessingEllipsis);
                    activity.processingBar.setVisibility(View.VISIBLE);
                    activity.progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }

        private void handleUploadStarted(final Message msg, final JobPrintActivity activity) {
            Logger.info(TAG, "::resultJobUploadStarted");
            // Reads the total from the Message's Bundle, not from the Intent in obj; the bar's
            // maximum becomes that byte count cast to int.
            activity.fileSize = msg.getData().getLong(PplPrintService.TOTAL_SIZE_EXTRA);
            activity.fileSizeText = activity.formatSize(activity.fileSize);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.info(TAG, "::resultJobUploadStarted:run");
                    activity.processingBar.setVisibility(View.GONE);
                    activity.progressBar.setVisibility(View.VISIBLE);
                    activity.statusText.setText(String.format(activity.transferringFormat, activity.getInitialSize(),
                            activity.fileSizeText));
                    activity.progressBar.setProgress(0);
                    activity.progressBar.setMax((int)activity.fileSize);
                }
            });
        }

        public void handleUploadProgress(final Message msg, final JobPrintActivity activity) {
            Logger.info(TAG, "::resultJobUploadProgressChanged");
            final int sent = (int)msg.getData().getLong(PplPrintService.TOTAL_SENT_EXTRA);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.info(TAG, "::resultJobUploadProgressChanged:run");
                    activity.statusText.setText(String.format(activity.transferringFormat, activity.formatSize(sent),
                            activity.fileSizeText));
                    int progress = activity.progressBar.getProgress();
                    // Adding the difference lands the bar exactly on sent; e.g. progress 100 and
                    // sent 400 add 300 to reach 400.
                    activity.progressBar.incrementProgressBy(sent - progress);
                }
            });
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "ReplyHandler::handleMessage");

            final JobPrintActivity activity = activityRef.get();

            // Only replies whose obj is an Intent are understood; anything else is ignored.
            if (activity == null || msg == null || msg.obj == null || !(msg.obj instanceof Intent)) {
                Logger.info(TAG,
                        "Message received but cannot understand its content, returning without doing nothing.");
                return;
            }

            final Intent message = (Intent) msg.obj;
            // Sets the class loader so parcelable extras of app classes such as ImageEditionTO can
            // be unparcelled when the extras are read.
            message.setExtrasClassLoader(ImageEditionTO.class.getClassLoader());

            long messageSubmitId = message.getLongExtra("submitId", 0);
            Logger.info(TAG, "Job submit Id == " + messageSubmitId + " ::: Activity submitId == " + activity.submitId);

            // submitId is new for each onCreate, so replies meant for an earlier instance of this
            // screen are ignored here.
            if (messageSubmitId != activity.submitId) {
                Logger.info(TAG,
                        "Job is running in background, check job history for details. JobPrintActivity messages are no longer required for this job. Returning from Handler without take any action.");
                return;
            }

            Logger.info(TAG, "Message received: " + message.toString() + " - "
                    + message.getExtras().toString());

            Logger.info(TAG, "Message content: " + msg.what);

            // Every accepted reply first closes open dialogs, including a pending stop-printing
            // confirmation tracked in dialogs.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.dismissAllDialogs(true);
                }
            });

            switch (msg.what) {
                case 1929379841:
                    Logger.info(TAG, "Received - Job completed");
                    handleJobCompleted(msg, activity, message);
                    // LOCAL jobs clear the NFC printing flag and refresh printer information on
                    // the UI thread.
                    if (activity.printer.getPrintPath() == PrintCategory.LOCAL) {
                        NfcHelper.setPrinting(false);
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Logger.info(TAG, "::updateLedmInformation:run");
                                PrintersManager.getInstance().retrieveLedmInformation();
                            }
                        });

                    }
                    break;
                case 1929379843:
                    Logger.info(TAG, "Received - Job submitted");
                    if (activity.printer.getPrintPath() == PrintCategory.LOCAL) {
                        NfcHelper.setPrinting(true);
                    }
                    handleJobSubmitted(activity);
                    break;

                case MSG_UPLOAD_STARTED:
                    Logger.info(TAG, "Received - Job upload started");
                    handleUploadStarted(msg, activity);
                    break;

                case MSG_UPLOAD_PROGRESS:
                    Logger.info(TAG, "Received - Job updload progress");
                    handleUploadProgress(msg, activity);
                    break;

                case MSG_UPLOAD_FINISHED:
                    Logger.info(TAG, "Received - Job upload finished");
                    handleUploadFinished(activity);
                    break;

                case 1946157060:
                case 1946157061:
                case 1946157065:
                case 1946157066:
                    Logger.info(TAG, "Received - Job failed");
                    if (activity.printer.getPrintPath() == PrintCategory.LOCAL) {
                        NfcHelper.setPrinting(false);
                    }
                    handleJobError(msg, activity);
                    break;
                case 1946157062:
                    Logger.info(TAG, "Received - Job canceled");
                    // A cancel reported by the service goes through the same cancelJob path as a
                    // user cancel, on the UI thread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            activity.cancelJob();
                        }
                    });
                    break;
                case 1946157063:
                    Logger.info(TAG, "Received - Job queued");
                    handleJobQueued(msg, activity);
                    break;
                case 1946157064:
                    Logger.info(TAG, "Received - Job rendering");
                    handleJobRendering(activity);
                    break;
                default:
                    Logger.info(TAG, "Received - I have no idea!!!");
                    // Unknown codes fall through to Handler's default, which does nothing.
                    super.handleMessage(msg);
            }
        }
    }

    private final class QueuedJobCanceledReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.info(TAG, "::QueuedJobCanceledReceiver:onReceive");
            // Both sides default to 0, so two intents without JOB_ID are treated as the same job.
            if (intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0) == jobIntent.getIntExtra(
                    "com.hpeprint.intent.extra.JOB_ID", 0)) {
                showCanceling();
                finishActivity();
            }
        }
    }

    /**
     * Leaves this screen once the job is done, either to the home activity or back to the caller.
     */
    private static class GoAwayHandler extends Handler {

        private final WeakReference<JobPrintActivity> activityRef;

        public GoAwayHandler(final JobPrintActivity activity) {
            Logger.info(TAG, "::GoAwayHandler");
            activityRef = new WeakReference<JobPrintActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "::GoAwayHandler:handleMessage");
            // A cleared reference means the activity was collected, so there is nowhere to
            // navigate from.
            final JobPrintActivity activity = activityRef.get();
            if (activity == null) {
                Logger.info(TAG, "JobPrint Activity is null. Aborting redirection");
                return;
            }
            activity.dismissAllDialogs(false);
            if (activity.returnToHome) {
                activity.startHomeActivity();
            } else {
                activity.finishTask();
            }

            // The network is restored after navigation starts, in both branches.
            activity.returnToPreviousNetwork();
        }
    }

    private final class ActivationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.info(TAG, "::ActivationDoneReceiver:onReceive");
            // Activation may be what a pending job was waiting for; the gate flags still decide
            // whether printing starts.
            checkReadyToPrint();
        }
    }

    private final class UploadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.info(TAG, "::UploadProgressReceiver:onReceive");
            if (intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0) == jobIntent.getIntExtra(
                    "com.hpeprint.intent.extra.JOB_ID", 0)) {
                fileSize = intent.getExtras().getLong(PplPrintService.TOTAL_SIZE_EXTRA);
                long sent = intent.getExtras().getLong(PplPrintService.TOTAL_SENT_EXTRA);
                if (progressBar.getVisibility() != View.VISIBLE) {
                    showPrintingProgress();
                }
                // Float division gives a percentage, e.g. 512 of 2048 bytes gives 25.
                progressBar.setProgress((int)((sent / (float)fileSize) * MAX_PROGRESS));
            }
        }
    }

    protected Dialog createDialog(final int id) {
        Logger.info(TAG, "::onCreateDialog");
        // Returns null when the activity is not running; callers ignore the return value.
        if (!ActivityTracker.isRunning(this)) {
            Logger.info(TAG, "This activity isn't running, so cancelling the dialog");
            return null;
        }
        
        // An id that is already showing returns the existing dialog rather than stacking a second
        // one.
        AlertDialog d = dialogs.get(id);
        if (d != null && d.isShowing()) {
            return d;
        }
        
        final AlertDialog dialog;
        switch (id) {
            case DIALOG_NOT_ACTIVATED:
                // Activate starts account creation; ActivationReceiver resumes the job afterwards.
                // Cancel finishes the screen.
                dialog = UiUtils.showTwoButtonDialog(this, R.string.cOops, R.string.cActivationRequired,
                        R.string.cActivate, R.string.cCancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Logger.info(TAG, "DIALOG_NOT_ACTIVATED_ERROR::DialogInterface:onClick:0: " + dialog);

                                // Starts activation
                                EprintAccounts.addAccount(JobPrintActivity.this);
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Logger.info(TAG, "DIALOG_NOT_ACTIVATED_ERROR::DialogInterface:onClick:1: " + dialog);
                                dialog.dismiss();
                                finishActivity();
                            }
                        });
                break;
            case DIALOG_INVALID_SETTINGS:
                dialog = UiUtils.showSimpleDialog(this, R.string.cOops,
                        getString(R.string.cInvalidPrintSettings), dismissListener);
                break;
            case DIALOG_COULDNT_COMPLETE:
                // Any way this dialog closes, including through cancelListener which dismisses,
                // calls cancelJob; finishActivity clears this listener first.
                final DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancelJob();
                    }
                };
                dialog = UiUtils.showSimpleDialog(this, R.string.cOops,
                        getString(R.string.cWeCouldntCompleteJob), listener);
                break;
            case DIALOG_NO_INTERNET:
                final Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_NO_INTERNET_CONNECTION);
                startService(intent);

                dialog = UiUtils.showSimpleDialog(this, R.string.cOops,
                        getString(R.string.cNoInternetConnectionCheckSettings), dismissListener);

                break;
            // "No" only closes; "Yes" cancels the job. This case returns before the shared setup
            // below, so the dialog is not kept in dialogs and gets no cancelListener.
            case DIALOG_CANCEL_JOB:
                dialog = UiUtils.showTwoButtonDialog(this, R.string.cStopPrinting,
                        R.string.cStopPrintingMessage, R.string.cNoButton, R.string.cYes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Logger.info(TAG, "DIALOG_CANCEL_JOB::DialogInterface:onClick:0: " + dialog);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Logger.info(TAG, "DIALOG_CANCEL_JOB::DialogInterface:onClick:1: " + dialog);
                                dialog.dismiss();
                                cancelJob();
                            }
                        });
                Logger.info(TAG, "Dialog created for cancel: " + dialog);
                return dialog;

            // Blocked-reason string ids double as dialog ids; each sends an analytics event and
            // shows that string.
            case R.string.cPrintJobErrorOutOfPaper:
            case R.string.cPrintJobErrorPrinterDoorOpened:
            case R.string.cPrintJobErrorPrinterJammed:
            case R.string.cPrintJobErrorPrinterOffline:
            case R.string.cPrintJobErrorPrinterOutOfInk:
            case R.string.cPrintJobErrorPrinterOutOfToner:
            case R.string.cPrintJobErrorServiceRequest:
                AnalyticsIntents.sendPrintErrorEvent(id);
                dialog = UiUtils.showSimpleDialog(this, R.string.cOops, getString(id), dismissListener);
                break;

            default:
                dialog = null;
        }
        // Shared setup: cancelable by back or outside touch, routed to cancelListener, and stored
        // so it can be reused and dismissed later.
        if (dialog != null) {
            dialog.setOnCancelListener(cancelListener);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            Logger.info(TAG, "Dialog created: " + dialog + " id: " + Integer.toString(id));
            dialogs.put(id, dialog);
        }
        return dialog;
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "::onActivityResult");
        // Either result code marks the job done; onWindowFocusChanged navigates away once focus
        // returns.
        if (resultCode == Activity.RESULT_OK || resultCode == JobDetailsActivity.RESULT_JOB_DONE) {
            jobFinished = true;
        }
    }

    @Override
    public void onBackPressed() {
        Logger.info(TAG, "::onBackPressed");
        if (!jobCompleted) {
            createDialog(DIALOG_CANCEL_JOB);
        } else {
            finishActivity();
        }
    }

    /**
     * This callback arrives only for changes the activity declares it handles, so it re-applies
     * the layout rules instead of relying on a new onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info(TAG, "::onConfigurationChanged");
        AnalyticsIntents.sendOrientationEvent(newConfig);
        verifyFileTitleVisibility();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(TAG, "::onCreate");
        DialogUtils.initialize(this);

        setContentView(R.layout.job_print);
        nfcHelper = new NfcHelper(this);
        LocalPrintService.startNotificationService();
        jobIntent = getIntent();
        // The log below reads the inverse flag as launch by another app.
        returnToHome = !EprintApplication.getEnabledFlag();
        Logger.info(TAG, "Launched by 3rd app? " + !returnToHome);

        printer = (CombinedPrinter)jobIntent.getSerializableExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED");

        jobDetails = jobIntent.getParcelableExtra("EXTRA_JOB");

        // Fallback build from a URI list: only files that exist are kept, and the type comes from
        // the first existing one. If none exist the list is empty and the type is null.
        if (jobDetails == null) {
            // Try alternate way to get job details
            List<Uri> uris = jobIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
            if (CollectionUtils.isNotEmpty(uris)) {
                List<File> files = new ArrayList<File>(uris.size());
                FileType fileType = null;

                for (Uri uri : uris) {
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        fileType = fileType != null ? fileType : FileType.fromUri(uri);
                        files.add(file);
                    }
                }

                jobDetails = new JobDetails(files, fileType);
            }
        }

        // Returns before the handler and receivers are created, so onDestroy's replyHandler check
        // skips unregistering them.
        if (jobDetails == null) {
            Logger.warning(TAG, "Can't create job details, finishing");
            finish();
            return;
        }

        replyHandler = new ReplyHandler(this);
        replyMessenger = new Messenger(replyHandler);

        Logger.info(TAG, "New reply messenger: " + replyMessenger + ", handler=" + replyHandler);

        // Initialize ephemeral state, referenced by handlers
        submitId = System.currentTimeMillis();
        // Restoring the UUID keeps startPrintService from issuing a new one after recreation.
        processingUuid = savedInstanceState != null ? savedInstanceState.getString(KEY_JOB_PROCESSING_UUID) : null;
        jobIntent.putExtra("submitId", submitId);
        ActivityTracker.onCreate(this);

        Intent intent = AnalyticsIntents.connectionTypeEvent();
        EprintApplication.getAppContext().startService(intent);

        intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTING_PRINTING_PAGE);
        startService(intent);

        setupViewControls();

        // The queued-cancel receiver lives on the application context; the other two are bound to
        // this activity.
        EprintApplication.getAppContext().registerReceiver(queuedCanceledReceiver,
                new IntentFilter("com.hpeprint.intent.action.QUEUED_JOB_CANCELED"));
        registerReceiver(activationReceiver, new IntentFilter("com.hpeprint.intent.action.ACTIVATION_COMPLETED"));
        registerReceiver(uploadProgressReceiver, new IntentFilter(PplPrintService.UPLOAD_PROGRESS_ACTION));

        if (printer != null) {
            Logger.info(TAG, "Starting a print job using the follow print path:" + printer.getPrintPath());
        }

        boolean validated = false;

        int cachedDetailsPresent = 0; // Is set to 1 if got Job Details from saved state

        // Restores the gates and cancel state; processed details replace the freshly read ones so
        // the preprocessor is not run again.
        if (savedInstanceState != null) {
            validated = savedInstanceState.getBoolean(KEY_SETTINGS_VALIDATED, false);

            JobDetails cachedDetails = savedInstanceState.getParcelable(KEY_PROCESSED_JOB_DETAILS);
            if (cachedDetails != null) {
                jobDetails = cachedDetails;
                cachedDetailsPresent = 1;
            }

            jobStartTime = savedInstanceState.getLong(KEY_JOB_START_TIME, 0);
            cancelRequested = savedInstanceState.getBoolean(KEY_JOB_CANCELLED, false);
        }

        // Settings are validated only for not yet validated jobs with setup data on the local print path
        if (!validated && printer != null && jobDetails != null && jobDetails.getJobSetupData() != null
                && PrintCategory.LOCAL.equals(printer.getPrintPath())) {

            LocalPrinter localPrinter = printer.getLocalPrinter();

            if (localPrinter != null) {
                Logger.error(TAG, "Validating device capabilities");

                fetchCapabilities(localPrinter);
            } else {
                Logger.error(TAG, "No need to validate settings as printer is not local");

                settingsValidated = true;
            }
        } else {
            Logger.error(TAG, "No need to validate settings ");

            settingsValidated = true;
        }

        final JobDetailsCallback preprocessor = (JobDetailsCallback)jobIntent.getSerializableExtra("EXTRA_JOB_PREPROCESSOR");

        // Ready by default; only a preprocessor without saved processed details closes this gate
        // until the task finishes.
        jobDetailsReady = true;

        if (preprocessor != null) {
            hasPreprocessor = true;

            if (cachedDetailsPresent == 0) {
                Logger.error(TAG, "Need to process job details");

                jobDetailsReady = false;

                startDetailsTask(preprocessor);
            } else {
                Logger.error(TAG, "Need to process job details, but it is already processed");
            }
        } else {
            Logger.error(TAG, "No need to process job details");

            jobDetailsReady = true;
        }

        // Prints immediately when neither a fetch nor a preprocessor is pending; otherwise their
        // callbacks call this again.
        checkReadyToPrint();
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "::onDestroy");
        // Pending async work is cancelled first so its callbacks cannot touch a destroyed
        // activity.
        if (capabilitiesFetcher != null) {
            capabilitiesFetcher.cancel();
            capabilitiesFetcher = null;
        }

        if (detailsTask != null) {
            detailsTask.cancel(false);
            detailsTask = null;
        }

        dismissAllDialogs(true);
        // Receivers are registered together with the reply handler in onCreate
        if (replyHandler != null) {
            EprintApplication.getAppContext().unregisterReceiver(queuedCanceledReceiver);
            unregisterReceiver(activationReceiver);
            unregisterReceiver(uploadProgressReceiver);
        }

        // Clean up reply handler
        if (replyHandler != null) {
            Logger.info(TAG, "Quitting reply messenger: " + replyMessenger + ", handler=" + replyHandler);
            // Pending replies are discarded and the handler's looper quits, so no reply runs after
            // destruction.
            replyHandler.removeCallbacksAndMessages(null);
            replyHandler.getLooper().quit();
            replyHandler = null;
            replyMessenger = null;
        }

        LocalPrintService.unbind();
        nfcHelper.nfcOnDestroy();
        ActivityTracker.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "::onNewIntent:ignored");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info(TAG, "::onPause");

        nfcHelper.nfcOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "::onResume");
        nfcHelper.nfcOnResume();
        promotionView.setUpLaunchButton();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (processingUuid != null) {
            outState.putString(KEY_JOB_PROCESSING_UUID, processingUuid);
        }

        outState.putBoolean(KEY_SETTINGS_VALIDATED, settingsValidated);

        // Only finished preprocessor output is saved; unprocessed details are not, so the
        // preprocessor runs again after recreation.
        if (hasPreprocessor && jobDetailsReady) {
            outState.putParcelable(KEY_PROCESSED_JOB_DETAILS, jobDetails);
        }

        outState.putLong(KEY_JOB_START_TIME, jobStartTime);

        outState.putBoolean(KEY_JOB_CANCELLED, cancelRequested);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info(TAG, "::onStart");
        ActivityTracker.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info(TAG, "::onStop");
        ActivityTracker.onStop(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.info(TAG, "::onWindowFocusChanged");
        // Regaining focus either reopens PPL details for a completed job, or leaves once
        // jobFinished is set; losing focus only records it.
        windowFocused = hasFocus;
        if (windowFocused) {
            if (!jobFinished) {
                if (jobCompleted && printer.getPrintPath() == PrintCategory.PPL) {
                    openPplDetails();
                }
                return;
            }

            // Mirrors GoAwayHandler's choice between home and caller, followed by the network
            // restore.
            if (returnToHome) {
                startHomeActivity();
            } else {
                finishTask();
            }

            returnToPreviousNetwork();
        }
    }
}
