/*
 * Each click hides the keyboard, then starts a fresh send task and keeps it in the screen's
 * sendTask field.
 */
package com.hp.android.eprint.registration;

import android.view.View;

/**
 * The send button of step 1: hides the keyboard and sends the verification email in the
 * background.
 */
class EmailClickListener implements View.OnClickListener {

    private final UsernameRegistrationActivity activity;

    EmailClickListener(UsernameRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideKeyboard(activity.emailEdit.getApplicationWindowToken());
        // An AsyncTask runs only once, so each click needs a new instance; the previous one in the
        // field is replaced.
        activity.sendTask = new EmailSendTask(activity);
        activity.sendTask.execute();
    }
}
