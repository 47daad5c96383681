/*
 * Click listener that asks the print service to cancel every job. It does nothing while the
 * controller has no service link, and a remote failure is logged, not rethrown.
 */
package com.hp.android.print.service;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;

/**
 * The cancel-all button of the job controller.
 */
final class CancelAllClickListener implements View.OnClickListener {
    private final PrintJobController controller;

    CancelAllClickListener(PrintJobController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        if (controller.printControl != null) {
            try {
                controller.printControl.cancelAllJobs();
            } catch (RemoteException e) {
                Log.e(PrintJobController.logTag, "Unexpected remote exception.", e);
            }
        }
    }
}
