package com.hp.android.eprint.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hp.android.print.R;

/**
 * Tells the user that the document is sent to the cloud service to be prepared for printing, and
 * hands the answer to the screen, which must be a {@link ConfirmationListener}.
 */
public final class RemoteProcessingNotice {

    private RemoteProcessingNotice() {
    }

    public static <T extends Activity & ConfirmationListener> AlertDialog show(final T activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.eprintcloud_remote_processing_title)
                .setMessage(R.string.eprintcloud_remote_processing_text)
                .setCancelable(false)
                .setPositiveButton(R.string.eprintcloud_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onAccepted();
                    }
                })
                .setNegativeButton(R.string.eprintcloud_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onDeclined();
                    }
                })
                .show();
    }
}
