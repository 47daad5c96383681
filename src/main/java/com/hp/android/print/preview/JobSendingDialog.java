/*
 * A DialogFragment shown while a job is sent. It raises a class-wide sending flag, schedules a
 * caller-supplied TimerTask to fire after four seconds, and offers Settings and Cancel buttons
 * that cancel that task. Callers must call setIntent and setTimeoutTask before the dialog is
 * created; otherwise onCreateDialog returns null and nothing is scheduled. onDismiss stops the
 * timer and the task, and clears the flag unless cancelSending has already done so.
 */
package com.hp.android.print.preview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.WifiUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Job sending dialog that appears when sending data to printer
 *
 */
public class JobSendingDialog extends DialogFragment {
    private static final int DIALOG_TIMEOUT_MS = 4000;

    private static final String TAG = JobSendingDialog.class.getName();
    /**
     * Static, so isSending reports the state across all instances. It is raised in onCreateDialog
     * and lowered by cancelSending or onDismiss.
     */
    private static boolean sendingInProgress = false;

    /**
     * When true, onDismiss leaves sendingInProgress untouched, because cancelSending has already
     * cleared it.
     */
    private boolean dismissRequested = false;

    private Timer timer = null;
    private TimerTask timeoutTask;

    private Intent intent;

    /**
     * Receives showSettings when Settings is pressed; it must be set before that button is used,
     * because the click handler calls it without a null check.
     */
    PrintPreviewFragment listener;

    /**
     * @return true if a print job is being sent
     */
    public static synchronized boolean isSending() {
        return sendingInProgress;
    }

    /**
     * Set the current intent being processed.
     *
     * @param intent New Intent
     */
    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Set listener for PrintPreview events
     *
     * @param listener Listener to set
     */
    public void setListener(PrintPreviewFragment listener) {
        this.listener = listener;
    }

    /**
     * Set timeout task
     *
     * @param task Task to set
     */
    public void setTimeoutTask(TimerTask task) {
        // The task runs on the Timer's own thread after DIALOG_TIMEOUT_MS unless a button or
        // dismissal cancels it first. A TimerTask can be scheduled only once, so each dialog
        // creation needs a fresh task.
        timeoutTask = task;
    }

    /**
     * Marks sending as no longer in progress
     */
    public void cancelSending() {
        sendingInProgress = false;
        dismissRequested = true;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog dialog = null;

        // Both intent and timeoutTask are required. If either is missing, null is returned and the
        // sending flag keeps its previous value.
        if (intent == null) {
            Logger.info(getTag(), "Intent is null, dialog opening canceld");
        } else if (timeoutTask == null) {
            Logger.info(getTag(), "TimerTask is null, dialog opening canceled");
        } else {
            sendingInProgress = true;
            final LayoutInflater factory = getActivity().getLayoutInflater();
            final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

            final View customView = factory.inflate(R.layout.job_sending_dialog, null);

            // The extra text is revealed only when NfcHelper reports a network change and
            // WifiUtils reports wireless direct; otherwise it keeps the visibility set in the
            // layout.
            boolean changedNetworks = NfcHelper.hasChangedNetworks();
            boolean isWirelessDirect = WifiUtils.isWirelessDirect(EprintApplication.getAppContext());
            Logger.info(TAG, "Changed networks? " + NfcHelper.hasChangedNetworks() + " Is wirelessDirect ? " + isWirelessDirect);
            if (changedNetworks && isWirelessDirect) {
                TextView textView = (TextView) customView.findViewById(R.id.job_sending_text);
                textView.setVisibility(View.VISIBLE);
                textView.invalidate();
            }

            builder.setView(customView);
            builder.setTitle(R.string.cJobSending)

                .setPositiveButton(R.string.cSettings, new DialogInterface.OnClickListener() {
                    // This method is called when the settings button is hit
                    @Override
                    public void onClick(final DialogInterface di, final int which) {
                        // The timeout is cancelled before settings open so it cannot fire
                        // meanwhile; the fragment dismisses itself here only when
                        // DialogUtils.isPortraitRequired() is true.
                        timeoutTask.cancel();
                        listener.showSettings();
                        if (DialogUtils.isPortraitRequired()) {
                            dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.cCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface di, int which) {
                            // Only the timeout is cancelled here; clearing the sending flag is
                            // left to onDismiss.
                            if (timeoutTask != null) {
                                timeoutTask.cancel();
                            }
                        }
                    });

            if (timeoutTask != null) {
                // Each Timer owns a background thread that keeps running until it is cancelled,
                // which onDismiss does.
                timer = new Timer();
                timer.schedule(timeoutTask, DIALOG_TIMEOUT_MS);
            }

            dialog = builder.create();
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The timer and task are cancelled on every dismissal, whichever button or path caused it.
        if (!dismissRequested) {
            sendingInProgress = false;
        }
        if (timer != null) {
            timer.cancel();
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        super.onDismiss(dialog);
    }
}
