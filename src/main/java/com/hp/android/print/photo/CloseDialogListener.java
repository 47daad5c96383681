/*
 * A dialog button listener that only dismisses the dialog it was clicked on. It never uses the
 * preference it holds.
 */
package com.hp.android.print.photo;

import android.content.DialogInterface;

/**
 * Closes the dialog of the settings screen it was shown on.
 */
final class CloseDialogListener implements DialogInterface.OnClickListener {
    private final ApplicationPreference preference;

    CloseDialogListener(ApplicationPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
