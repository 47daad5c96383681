/*
 * Shows a connecting dialog while an NFC printer connection runs and offers retry or cancel if it
 * takes too long. onCreateDialog clears the current printer, reports an analytics page and starts
 * a Timer. When that Timer fires, ConnectingTimeoutTask posts retryRunnable to the activity's UI
 * thread, which shows a two-button prompt. Retry asks the NfcHelper to try again and arms a new
 * Timer, while cancel or back goes to onCancel, which stops the timer, dismisses the dialog,
 * cancels the helper's work and restarts printer search. The timer field is shared by all these
 * paths and holds only the most recent Timer, which onDismiss also cancels.
 */
package com.hp.android.print.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.preview.BasePreviewActivity;
import com.hp.android.print.printer.PrintersActivity;
import com.hp.android.print.printer.manager.PrinterManager;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.PageUrl;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows progress while connecting to an NFC printer and offers retry or cancel after
 * CONNECT_TIMEOUT_MS. setup must be called before the dialog is shown; a dialog the system
 * recreates without it, as after a rotation, shows no retry prompt.
 */
public class NfcPrinterConnectingDialog extends DialogFragment {
    /**
     * 60000 ms, one minute, before the retry prompt appears; it is used for the first timer and
     * for each timer that retry arms.
     */
    public static final int CONNECT_TIMEOUT_MS = 60000;

    private static final String TAG = NfcPrinterConnectingDialog.class.getName();

    private DialogInterface.OnDismissListener dismissListener = null;

    /**
     * Activity passed to setup; the timeout task posts to its UI thread and the prompt is shown on
     * it, and both are skipped while it is null.
     */
    private Activity activity = null;

    /**
     * Helper that receives this dialog's retry, cancel and dismiss requests; it is null until
     * setup runs, which onDismiss tolerates.
     */
    private NfcHelper pendingActions = null;

    // Timer until it is released the connecting dialog and suggests user to try again.
    private Timer timer = null;
    
    /**
     * Posted by ConnectingTimeoutTask so that the prompt is built on the UI thread rather than on
     * the Timer's background thread.
     */
    Runnable retryRunnable = new Runnable() {

        @Override
        public void run() {
            Logger.info(TAG, "runnable:run:Showing retry dialog");
            analyticsRetry();

            // ActivityTracker.isRunning keeps the prompt off an activity that has gone away in the
            // meantime; in that case only a log line is written.
            if ((NfcPrinterConnectingDialog.this.activity != null) && (ActivityTracker.isRunning(activity))) {                
                Logger.info(TAG, "Activity is running " + NfcPrinterConnectingDialog.this.activity.getClass().getName());
                Logger.info(TAG, "NFC retry: " + activity.getString(R.string.cErrorCouldNotConnectNFC));
                
                UiUtils
                        .showTwoButtonDialog(NfcPrinterConnectingDialog.this.activity, R.string.cOops, R.string.cErrorCouldNotConnectNFC, R.string.cRetry, R.string.cCancel, 
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Logger.info(TAG, "::createTwoButtonDialog:retry:onClick");

                                try {
                                    // The new Timer replaces the field, so a later onCancel or
                                    // onDismiss cancels this one; if requestRetry throws, no timer
                                    // is armed and only a warning is logged.
                                    pendingActions.requestRetry();

                                    timer = new Timer();
                                    
                                    // launch the connecting dialog and a timer until if this dialog does not progress under a minute this popup will appear again. 
                                    timer.schedule(new ConnectingTimeoutTask(), CONNECT_TIMEOUT_MS);

                                } catch (Exception e) {
                                    Logger.warning(TAG, "Error trying to schedule a timer for NfcPrinterConnectingDialog", e);
                                }
                            }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Logger.info(TAG, "::createTwoButtonDialog:cancel:onClick");
                            // The cancel button runs the same cleanup as a back press on the
                            // prompt.
                            onCancel(null);
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Logger.info(TAG, "::createTwoButtonDialog:onCancel");
                            NfcPrinterConnectingDialog.this.onCancel(null);

                        }
                    });

            } else {
                Logger.info(TAG, "Activity is not running anymore. Will not show the retry dialog instance of " + 
                        ((NfcPrinterConnectingDialog.this.activity != null) ? NfcPrinterConnectingDialog.this.activity.getClass().getName() : "null"));
            }
        }
    };

    /**
     * Set in onCreateDialog; onCancel calls PrintersManager.getInstance() directly instead of
     * using this field.
     */
    private PrintersManager printerManager = null;
    
    /**
     * Picks the page from the host activity: main or preview screens report the preview connecting
     * page, the printers list reports its own page, and any other host sends nothing.
     */
    private void analyticsConnecting() {
        Logger.info(TAG, "::analyticsConnecting");
    
        Intent serviceIntent = null;
        Activity currentActivity = getActivity();
        
        // getActivity returns null once the fragment is detached; no analytics are sent then.
        if (currentActivity == null) {
            Logger.error(TAG, "Invalid activity");
        } else {
            if (EprintTabletMainActivity.class.isInstance(activity) || BasePreviewActivity.class.isInstance(activity)) {
                serviceIntent = AnalyticsIntents.pageIntent(PageUrl.URL_PREVIEW_NFC_CONNECTING);
            } else if (PrintersActivity.class.isInstance(currentActivity)) {
                serviceIntent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINTERS_NFC_CONNECTING);
            }
    
            if (serviceIntent != null) {
                currentActivity.startService(serviceIntent);
            }
        }
    }    
    
    /**
     * Uses the same host-based choice as analyticsConnecting but reports the connection-error
     * page, once each time the retry prompt is about to show.
     */
    private void analyticsRetry() {
        Logger.info(TAG, "::analyticsRetry");
    
        Intent serviceIntent = null;
        Activity currentActivity = getActivity();
        
        if (currentActivity == null) {
            Logger.error(TAG, "Invalid activity");
        } else {
            if (EprintTabletMainActivity.class.isInstance(activity) || BasePreviewActivity.class.isInstance(activity)) {
                serviceIntent = AnalyticsIntents.pageIntent(PageUrl.URL_PREVIEW_NFC_ERROR_CONNECTION);
            } else if (PrintersActivity.class.isInstance(currentActivity)) {
                serviceIntent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINTERS_NFC_ERROR_CONNECTION);
            }
    
            if (serviceIntent != null) {
                currentActivity.startService(serviceIntent);
            }
        }
    }

    /**
     * Must be called before the dialog is shown; the retry prompt, onCancel and onDismiss use
     * these fields.
     */
    public void setup(Activity activity, NfcHelper pendingActions) {
        this.activity = activity;
        this.pendingActions = pendingActions;
    }

    @Override
    public void onCancel (DialogInterface dialog) {
        Logger.info(TAG, "::onCancel");
        try {
            // The timer is stopped first so the prompt cannot reappear, then the dialog closes and
            // the helper cancels. Any exception stops the remaining steps and is only logged, so
            // search may not restart.
            timer.cancel();
    
            this.dismiss();
            
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
            pendingActions.cancelExecution();
            // Clearing the current printer and restarting search puts the app back into normal
            // discovery after the NFC connection is abandoned.
            PrintersManager.getInstance().setCurrentPrinter(null);        
            PrinterManager.getInstance().startSearch();
        }  catch (Exception e) {
            Logger.warning(TAG, "Error trying to dissmiss the NfcPrinterConnectingDialog", e);
        }
        
        // The retry dialog calls this with a null dialog; only a real cancel is passed on to the framework.
        if (dialog != null) {
            super.onCancel(dialog);
        }        
        
    }
    
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Logger.info(TAG, "::NfcPrinterConnectingDialog: " + NfcPrinterConnectingDialog.class.getSimpleName());
        // The current printer is cleared as soon as connecting starts, so no earlier selection
        // remains while the NFC printer connects.
        printerManager = PrintersManager.getInstance();
        printerManager.setCurrentPrinter(null);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(inflater.inflate(R.layout.job_sending_dialog, null));        
        builder.setTitle(R.string.cConnectingToPrinter);

        // Analytics
        analyticsConnecting();
        
        // Each dialog creation arms a fresh Timer and stores it in the shared field.
        timer = new Timer();
        
        // launch the connecting dialog and a timer until if this dialog does not progress under a minute this popup will appear again. 
        timer.schedule(new ConnectingTimeoutTask(), CONNECT_TIMEOUT_MS);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.info(TAG, "::onDismiss");
        // pendingActions is null when setup was not called; the timer was set in onCreateDialog.
        if (pendingActions != null) {
            pendingActions.dismissConnectingDialog();
        }
        timer.cancel();
        super.onDismiss(dialog);
    }

    /**
     * Runs on the Timer's background thread, so it only hands retryRunnable to the UI thread; with
     * a null activity the prompt is dropped.
     */
    private class ConnectingTimeoutTask extends TimerTask {
        public void run() {
            Logger.info(TAG, "::TryAgain:run:The connecting operation is taking a long time");
            if (activity != null) {
                activity.runOnUiThread(retryRunnable);
            }
        }
    }
}
