/*
 * Connects the job controller screen to the print service: on connection it stores the binder as
 * the controller's PrintControl and registers the controller's listener, which makes the service
 * report all its jobs; on disconnection it drops the binder.
 */
package com.hp.android.print.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Binds the job controller to the print service: once connected, the controller listens to the
 * service's jobs.
 */
final class PrintControlConnection implements ServiceConnection {
    private final PrintJobController controller;

    PrintControlConnection(PrintJobController controller) {
        this.controller = controller;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A binder that is not a PrintControl is ignored, leaving printControl null.
        if (service instanceof PrintControl) {
            controller.printControl = (PrintControl) service;
            try {
                controller.printControl.setJobListener(controller.jobListener);
            } catch (RemoteException e) {
                Log.e(PrintJobController.logTag, "Unexpected remote exception.", e);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so that the menu actions, which check for null, stop calling a service that is
        // gone.
        controller.printControl = null;
    }
}
