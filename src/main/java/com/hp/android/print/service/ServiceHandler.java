/*
 * Posts to the main looper, so the service's toast is set and shown on the main thread whatever
 * thread sent the message.
 */
package com.hp.android.print.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Shows the print service's messages (message 0, text in obj) in its toast, on the main thread.
 */
final class ServiceHandler extends Handler {
    private final WeakReference<PrintService> serviceRef;

    ServiceHandler(PrintService service) {
        super(Looper.getMainLooper());
        // The service is held weakly, so queued messages do not keep it reachable; once it has
        // been collected, messages are dropped.
        serviceRef = new WeakReference<PrintService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        PrintService service = serviceRef.get();
        if (service != null && msg.what == 0 && msg.obj != null) {
            service.toast.setText(msg.obj.toString());
            service.toast.show();
        }
    }
}
