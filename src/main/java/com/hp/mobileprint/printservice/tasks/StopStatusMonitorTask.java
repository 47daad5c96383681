/*
 * Detaches the requesting client from the status monitor stored under the printer's qualified
 * handle, and drops the monitor from the job handler's map when removeClient returns true. It
 * holds the job handler's monitorLock around the map access and notifies its own static
 * monitorLock on each call with a reply channel; that lock is a different object from
 * StartStatusMonitorTask's. No reply intent is ever built, so it always returns null.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.common.statusmonitor.StatusMonitor;
import com.hp.mobileprint.printservice.WPrintService;

public class StopStatusMonitorTask extends PrinterInfoTask {

    private static final String TAG = StopStatusMonitorTask.class.getSimpleName();
    public static final Object monitorLock =new Object();

    public StopStatusMonitorTask(ClientRequest request, WPrintService service) {
        // No printer library or cloud clients are needed, so the superclass gets nulls for them.
        super(request, service, null, null, null);
    }

    protected Intent stopStatusMonitor(Void... args) {
        Intent intent = null;
        boolean handled = false;

        if(request.replyChannel != null) {
            String handle = null;

            if(requestExtras != null) {
                String address = requestExtras.getString("printer-address");
                String bonjourName = requestExtras.getString("printer-bonjour-name");

                handle = qualifyHandle(address, bonjourName);
            }

            WPrintService service = serviceRef.get();

            // An empty handle skips the map entirely; the static lock is still notified below.
            if(!TextUtils.isEmpty(handle)) {
                if(service == null) {
                    Log.e(TAG, "service reference null, could not stop task!");
                } else {
                    synchronized(service.getJobHandler().monitorLock) {
                        synchronized (monitorLock) {
                            monitorLock.notifyAll();
                        }
                        StatusMonitor monitor = service.getJobHandler().monitors.get(handle);

                        if(monitor != null) {
                            // A true result removes the whole entry, so the next start request for
                            // this printer creates a new monitor.
                            if (monitor.removeClient(request.replyChannel)) {
                                service.getJobHandler().monitors.remove(handle);
                            }
                        }
                        handled = true;
                    }
                }
            }

            if (!handled) {
                synchronized (monitorLock) {
                    monitorLock.notifyAll();
                }
            }
        }

        return intent;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return stopStatusMonitor((Void[])params);
    }
}
