package com.hp.android.eprint.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hp.android.print.R;

/**
 * Warns that a document of the given size is about to be sent over the mobile network, and hands
 * the answer to the screen, which must be a {@link WarningListener}.
 */
public final class FileSizeWarning {

    private FileSizeWarning() {
    }

    public static <T extends Activity & WarningListener> AlertDialog show(final T activity, String size) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.eprintcloud_file_size_title)
                .setMessage(activity.getString(R.string.eprintcloud_file_size_text, size))
                .setCancelable(false)
                .setPositiveButton(R.string.eprintcloud_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onConfirmed();
                    }
                })
                .setNegativeButton(R.string.cCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onDismissed();
                    }
                })
                .show();
    }
}
