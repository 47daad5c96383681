/*
 * Context menu action that asks the bound print service to queue the failed job of its row again,
 * passing the job's requestId as the ticket.
 */
package com.hp.android.print.service;

import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;

/**
 * The resend entry of a failed job's context menu in the job controller.
 */
final class ResendJobMenuListener implements MenuItem.OnMenuItemClickListener {
    private final PrintJobController controller;
    private final JobInfo job;

    ResendJobMenuListener(PrintJobController controller, JobInfo job) {
        this.controller = controller;
        this.job = job;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // With no service bound the click does nothing; a remote failure is logged, not shown.
        if (controller.printControl != null) {
            try {
                controller.printControl.resendJob(job.requestId);
            } catch (RemoteException e) {
                Log.e(PrintJobController.logTag, "Unexpected remote exception.", e);
            }
        }
        // True marks the click as handled, so no other handling of the menu item follows.
        return true;
    }
}
