/*
 * Button handler that ends the registration screen after its error dialog.
 */
package com.hp.android.eprint.registration;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the "registration did not succeed" dialog and the screen with it.
 */
class RegistrationErrorListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    RegistrationErrorListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button closes both the dialog and the screen.
        dialog.dismiss();
        activity.finish();
    }
}
