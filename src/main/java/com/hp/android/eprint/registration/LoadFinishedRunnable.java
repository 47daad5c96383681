/*
 * Once loading is done, shows or hides the empty-history view according to the adapter's contents.
 */
package com.hp.android.eprint.registration;

import android.view.View;

/**
 * Shows the empty-history note when loading ended without any job, on the UI thread.
 */
class LoadFinishedRunnable implements Runnable {

    private final PrintJobHistory activity;

    LoadFinishedRunnable(PrintJobHistory activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // GONE rather than INVISIBLE, so the hidden note takes up no layout space.
        activity.emptyView.setVisibility(activity.adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
