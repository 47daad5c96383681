/*
 * Base for the job screens: wraps the context for Calligraphy fonts, sets up DialogUtils and
 * builds three managed dialogs by id that act through jobController. Subclasses must set
 * jobController before any of these dialogs is shown. Each dialog reads the job index from its
 * args bundle.
 */
package com.hp.android.print.job;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.hp.android.print.R;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsIntents;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class JobNotificationDialogActivity extends AppCompatActivity {
    /**
     * dialog ids, must be unique
     */
    public static final int DIALOG_REMOVE_NOTIFICATION = 5;
    public static final int DIALOG_ID_7 = 7;
    public static final int DIALOG_CANCELING = 789;
    public static final int DIALOG_STOP_PRINTING = 6;

    private static final String packageName = JobNotificationDialogActivity.class.getPackage().getName();
    /**
     * Keys are prefixed with this package name; both job activities use them for the row index and
     * cancel flag.
     */
    public static final String EXTRA_JOB_INDEX = packageName + ".extra.JOB_INDEX";
    public static final String EXTRA_JOB_CANCELED = packageName + ".extra.JOB_CANCELED";

    /**
     * Null until a subclass creates it; the remove and stop dialogs call it.
     */
    protected PrintJobHandler jobController;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogUtils is set up before any subclass code runs in onCreate.
        DialogUtils.initialize(this);
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        Dialog dialog = null;
        // args must be non-null, so these dialogs must be shown with showDialog(id, Bundle).
        final int jobIndex = args.getInt(EXTRA_JOB_INDEX);
        switch (id) {
            case DIALOG_CANCELING:
                dialog = UiUtils.createWaitDialog(this, R.string.cStopPrinting, getString(R.string.cCancelingEllipsis), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // this allows the dialog to be shown again
                        removeDialog(DIALOG_CANCELING);
                    }
                });
                break;
            case DIALOG_REMOVE_NOTIFICATION:
                // delete notification
                dialog = UiUtils.showTwoButtonDialog(this, R.string.cRemoveNotification, jobController.getRemoveNotificationMessageId(),
                        R.string.cCancel, R.string.cRemove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface arg0, final int arg1) {
                                // removeDialog drops the cached managed dialog, so the next show
                                // rebuilds it with fresh args and job index.
                                removeDialog(DIALOG_REMOVE_NOTIFICATION);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface arg0, final int arg1) {
                                Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_JOB_QUEUE_REMOVE_NOTIFICATION_SUCCESS);
                                startService(intent);
                                jobController.deleteJob(args, jobIndex);
                                removeDialog(DIALOG_REMOVE_NOTIFICATION);
                            }
                        });
                break;
            case DIALOG_STOP_PRINTING:
                // onStart runs when the dialog is built, before the user chooses.
                jobController.onStart();
                dialog = UiUtils.showTwoButtonDialog(this, R.string.cStopPrinting, R.string.cStopPrintingMessage,
                        R.string.cNoButton, R.string.cYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface arg0, final int arg1) {
                                removeDialog(DIALOG_STOP_PRINTING);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface arg0, final int arg1) {
                                // Only the Yes button cancels; No just discards the dialog.
                                jobController.cancelJob(args, jobIndex);
                                removeDialog(DIALOG_STOP_PRINTING);
                            }
                        });
                break;
            default:
                // Other ids go to the platform's one-argument version.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
}
