/*
 * Click listener for the job details dialog's OK button; it only dismisses the dialog and never
 * uses the controller it holds.
 */
package com.hp.android.print.service;

import android.content.DialogInterface;

/**
 * The OK button of the job details dialog of the job controller.
 */
final class DetailsDismissListener implements DialogInterface.OnClickListener {
    private final PrintJobController controller;

    DetailsDismissListener(PrintJobController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
