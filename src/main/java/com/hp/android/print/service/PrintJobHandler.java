/*
 * Runs on the print job thread's looper: a send message drains the queue by starting queued jobs
 * one at a time and printing each through processJob until none is left.
 */
package com.hp.android.print.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler of the print job thread's looper: prints the queued jobs, shows a failure message
 * through the service, or quits the looper.
 */
final class PrintJobHandler extends Handler {
    private final PrintJobThread thread;

    PrintJobHandler(PrintJobThread thread) {
        this.thread = thread;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case PrintJobThread.MSG_SEND_JOB:
            // Prints the queued jobs one after the other, in slot order.
            while (nextJob()) {
                PrintJobThread.processJob(thread);
            }
            break;
        case PrintJobThread.MSG_SHUTDOWN:
            // Quits the looper of the thread this runs on, which ends the print job thread;
            // messages still queued are not handled.
            Looper.myLooper().quit();
            break;
        case 3:
            // Message 3 carries its text in obj; String.valueOf turns a null obj into "null".
            thread.service.notifyUser(String.valueOf(msg.obj));
            break;
        default:
            break;
        }
    }

    private boolean nextJob() {
        // Holding the thread's lock sets jobId and printJob together for code that reads them
        // under the same lock; a null job ends the drain loop.
        synchronized (thread) {
            thread.jobId = thread.service.startQueuedJob();
            thread.printJob = PrintService.getPrintJob(thread.jobId);
            return thread.printJob != null;
        }
    }
}
