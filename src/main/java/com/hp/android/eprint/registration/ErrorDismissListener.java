/*
 * Button handler for a registration error dialog that only dismisses it.
 */
package com.hp.android.eprint.registration;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes an error dialog of a registration screen; the screen stays so the user can try again.
 */
class ErrorDismissListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    ErrorDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Unlike RegistrationErrorListener, this does not finish the activity, so the user stays
        // on the screen.
        dialog.dismiss();
    }
}
