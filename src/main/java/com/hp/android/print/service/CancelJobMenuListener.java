/*
 * Context menu listener that cancels one job by its request id through the controller's service
 * link. If there is no link, nothing is sent.
 */
package com.hp.android.print.service;

import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;

/**
 * The cancel entry of a job's context menu in the job controller.
 */
final class CancelJobMenuListener implements MenuItem.OnMenuItemClickListener {
    private final PrintJobController controller;
    private final JobInfo job;

    CancelJobMenuListener(PrintJobController controller, JobInfo job) {
        this.controller = controller;
        this.job = job;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (controller.printControl != null) {
            try {
                controller.printControl.cancelJob(job.requestId);
            } catch (RemoteException e) {
                Log.e(PrintJobController.logTag, "Unexpected remote exception.", e);
            }
        }
        // The click is always reported as handled, even when no cancel request was sent.
        return true;
    }
}
