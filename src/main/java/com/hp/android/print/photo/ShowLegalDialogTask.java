/*
 * Shows the About screen's legal dialog again, if it still exists and the screen is not finishing.
 */
package com.hp.android.print.photo;

/**
 * Shows the legal-information dialog of the About screen again, for instance after the screen was
 * paused while the dialog was open.
 */
final class ShowLegalDialogTask implements Runnable {
    private final About about;

    ShowLegalDialogTask(About about) {
        this.about = about;
    }

    @Override
    public void run() {
        // Showing a dialog on a finishing activity would fail, so both cases are skipped.
        if (about.legalDialog != null && !about.isFinishing()) {
            about.legalDialog.show();
        }
    }
}
