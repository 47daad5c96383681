/*
 * One listener serves both the OK and the Resend button of step 2 and tells them apart by view id.
 */
package com.hp.android.eprint.registration;

import android.view.View;

import com.hp.android.print.R;

/**
 * The buttons of step 2: OK verifies the entered PIN, Resend goes back to step 1.
 */
class PinClickListener implements View.OnClickListener {

    private final PINRegistrationActivity activity;

    PinClickListener(PINRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through both checks and do nothing.
        if (v.getId() == R.id.registrationStep2OkButton) {
            activity.submitPin();
        } else if (v.getId() == R.id.registrationStep2ResendButton) {
            activity.resendEmail();
        }
    }
}
