/*
 * Keeps the status of one cloud printer and forwards changes to registered reply channels. The
 * constructor starts a poller on a timer right away, and it repeats every 4 seconds. setStatus
 * turns a status into a bundle tagged with the printer address and request action. It sends that
 * bundle to clients only when it is non-empty and not equal to the last one kept. A new client
 * first gets the last status, and all client list changes synchronize on the list. When the last
 * client is removed the timer is cancelled, and setStatus drops this monitor from the service's
 * job handler once no clients remain.
 */
package com.hp.mobileprint.common.statusmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.status.JobStatusPoller;
import com.hp.mobileprint.cloud.eprint.status.PrinterStatusSource;
import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.common.messaging.ReplyChannel;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;
import java.util.Timer;

/**
 * Monitors status for an ePrint printer. This class contacts the ePrint server {@link JobStatusPoller} to retrieve the most up-to-date
 * status available. ePrint clients can register themselves to be notified of these updates, which will return the
 * latest status known to the server.
 */
@Deprecated
public class EprintStatusMonitor extends StatusMonitor {
    private static final String TAG = EprintStatusMonitor.class.getSimpleName();

    private static final int MAX_POLL_ATTEMPTS = 4;

    private final WeakReference<WPrintService> serviceRef;
    private final String printerAddress;
    private Bundle lastStatus = null;
    private Timer pollTimer;

    public EprintStatusMonitor(String printerAddress, PrinterStatusSource server,
                               WPrintService service) {
        // Without this check the weak reference would be empty from the start, and the poller
        // would get null.
        if (service == null)
            throw new IllegalArgumentException("context can't be null");

        serviceRef = new WeakReference<WPrintService>(service);

        this.printerAddress = printerAddress;
        Log.d(TAG, "starting ePrint printer status monitor for printer: " + printerAddress);
        JobStatusPoller poller = new JobStatusPoller(serviceRef.get(), null, server,
                printerAddress);
        pollTimer = new Timer();
        // Kept in a field so removeClient can cancel it when the last client leaves.
        pollTimer.schedule(poller, 0L, 4000L);
    }

    @Override
    public String getPrinterAddress() {
        return printerAddress;
    }

    @Override
    public void addClient(ReplyChannel client) {
        synchronized (clients) {
            // Uses equals, so a second channel wrapping the same Messenger is not added again.
            if (client != null && !clients.contains(client)) {
                // With no status kept yet, the client is added without any message.
                if (lastStatus != null && !lastStatus.isEmpty()) {
                    Intent statusIntent = new Intent(
                            "org.ralvino.intent.ACTION_RETURN_GET_PRINTER_STATUS").putExtras(lastStatus);
                    // If that first send fails, the client is not added.
                    if (!sendUpdate(client, statusIntent))
                        return;
                }

                clients.add(client);
            }
        }
    }

    @Override
    public void setStatus(PrintJobStatus status) {
        Bundle newStatus = null;

        if (status != null) {
            newStatus = status.getStatusBundle();
            // The tags are written into the bundle returned by getStatusBundle before comparing,
            // so they are part of the equality check.
            newStatus.putString("printer-address", printerAddress);
            newStatus.putString("request-action",
                    "org.ralvino.intent.ACTION_START_MONITORING_PRINTER_STATUS");
        }

        if (newStatus != null && !newStatus.isEmpty() && (lastStatus == null || !lastStatus.equals(newStatus))) {
            lastStatus = newStatus;

            Intent replyIntent = new Intent("org.ralvino.intent.ACTION_RETURN_GET_PRINTER_STATUS")
                    .putExtras(lastStatus);
            sendToClients(replyIntent);
        }
        // Runs after every update, even an unchanged one, so a monitor with no clients is removed
        // from the handler's monitors map keyed by printer address.
        synchronized (clients) {
            WPrintService service = serviceRef.get();
            if (clients.isEmpty() && service != null)
                service.getJobHandler().monitors.remove(printerAddress);
        }
    }

    @Override
    public void setCapabilities(wPrintPrinterCapabilities caps) {
        // Not applicable to ePrint client
    }

    @Override
    public boolean removeClient(ReplyChannel client) {
        synchronized (clients) {
            clients.remove(client);
            if (clients.isEmpty()) {
                Log.d(TAG, "stopping ePrint printer status monitor for printer: " +
                        printerAddress);
                // cancel stops later runs of the poller and purge drops the cancelled tasks from
                // the timer's queue.
                pollTimer.cancel();
                pollTimer.purge();
            }
            // True tells the caller the list is now empty and the monitor has stopped polling.
            return clients.isEmpty();
        }
    }
}
