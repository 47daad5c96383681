package com.hp.mobileprint.common.statusmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.common.messaging.ReplyChannel;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.jni.wPrintCallbackParams;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Subclass of StatusMonitor to handle wprint stuff.
 */
public class WPrintPrinterStatusMonitor extends StatusMonitor {

    private static final String tag = WPrintPrinterStatusMonitor.class.getSimpleName();

    private Bundle lastStatus = null;
    private final WeakReference<WPrintService> serviceRef;

    private final String printerAddress;
    private final String bonjourName;
    private final String printerKey;
    private final int monitorId;
    private PrinterLib nativeMonitor = null;
    private final ArrayList<ReplyChannel> capabilityClients = new ArrayList<>();

    public WPrintPrinterStatusMonitor (
            WPrintService service,
            PrinterLib nativeMonitor,
            String printerAddress,
            String bonjourName,
            String printerKey,
            int monitorId) {
        if (service == null) {
            throw new IllegalArgumentException("context can't be null");
        }

        // Held weakly so the monitor does not keep the service alive; once it is collected, native
        // callbacks are dropped.
        this.serviceRef = new WeakReference<>(service);
        this.nativeMonitor = nativeMonitor;
        this.printerAddress = printerAddress;
        this.bonjourName = bonjourName;
        this.printerKey = printerKey;
        this.monitorId = monitorId;
    }

    // called by native lib
    @Keep
    private void callbackReceiver(wPrintCallbackParams params) {
        // Native code calls this; the work is posted to the job handler so it runs on the
        // handler's thread. The pair carries this monitor so the handler knows which printer the
        // params belong to.
        try {
            WPrintService service = serviceRef.get();
            if (service != null && service.getJobHandler() != null) {
                Message msg = service.getJobHandler().obtainMessage(
                        17,
                        Pair.create(this, params));
                service.getJobHandler().sendMessage(msg);
            }
        } catch (Exception e) { // handle the exception within the scope of this callback to avoid exceptions getting out to the caller
            e.printStackTrace();
        }
    }

    @Keep
    private void capabilitiesChangedReceiver(wPrintPrinterCapabilities params) {
        try {
            WPrintService service = serviceRef.get();
            if (service != null && service.getJobHandler() != null) {
                Message msg = service.getJobHandler().obtainMessage(
                        22,
                        Pair.create(this, params));
                service.getJobHandler().sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getPrinterAddress() {
        // bonjourName "lab" and address "host1" give "lab-host1"; a null or empty name gives just
        // "host1".
        if (!TextUtils.isEmpty(bonjourName)) {
            return bonjourName + "-" + printerAddress;
        }

        return printerAddress;
    }
    /**
     * Add a client to the monitor
     * @param client to be added
     */
    @Override
    public void addClient(ReplyChannel client) {
        synchronized (clients) {
            // A monitorId of 0 means no native calls are made
            if (client != null) {
                // Checked before the client is added, so native monitoring starts only on the
                // transition from no clients to one; a monitorId of 0 never reaches the native
                // library.
                if (monitorId != 0 && clients.isEmpty()) {
                    // Newly used monitor - start native monitoring
                    Log.d(tag, "First client, starting printer status monitor for printer: " + printerAddress);
                    nativeMonitor.setStatusMonitor(monitorId, this);
                }

                if (!clients.contains(client)) {
                    Log.d(tag, "Adding new client, " + client.getMessenger().hashCode()
                            + ", to monitor printer: " + printerAddress);
                    clients.add(client);
                    // Always send the latest status to new clients (unless no status has been received yet)
                    if (lastStatus != null && !lastStatus.isEmpty()) {
                        // If we can't send to the new client then drop it
                        if (!sendUpdate(
                                client,
                                new Intent("org.ralvino.intent.ACTION_RETURN_GET_PRINTER_STATUS").putExtras(lastStatus))) {
                            // Holding the clients lock here is fine because Java monitors are
                            // reentrant; if this was the only client, removing it also stops
                            // native monitoring.
                            removeClient(client);
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the status for the printer this monitor is responsible for.  A changed status is
     * broadcast.
     *
     * @param printerStatus the printer status as determined by native lib
     */
    @Override
    public synchronized void setStatus(PrintJobStatus printerStatus) {
        Bundle statusBundle = null;

        if (printerStatus != null) {
            statusBundle = printerStatus.getStatusBundle();
            // Each status is stamped with the printer's address and name and the monitoring
            // action, so receivers can tell which printer it came from.
            statusBundle.putString("printer-address", printerAddress);
            statusBundle.putString("printer-bonjour-name", bonjourName);
            statusBundle.putString(
                    "request-action",
                    "org.ralvino.intent.ACTION_START_MONITORING_PRINTER_STATUS");
        }

        // A status is cached and broadcast only when it is non-empty and not equal to the cached
        // one.
        if (statusBundle != null && !statusBundle.isEmpty() && (lastStatus == null || !lastStatus.equals(statusBundle))) {
            lastStatus = statusBundle;
            sendToClients(new Intent("org.ralvino.intent.ACTION_RETURN_GET_PRINTER_STATUS").putExtras(lastStatus));
        }

        // Lock order is this monitor, then clients. Once a status update finds no clients, the
        // handler forgets this monitor under printerKey.
        synchronized (clients) {
            WPrintService service = serviceRef.get();
            if (clients.isEmpty() && service != null) {
                // No clients left, drop this monitor
                service.getJobHandler().monitors.remove(printerKey);
            }
        }
    }

    /**
     * Updates the capabilities of the printer this monitor is responsible for.  New capabilities
     * are sent to the capability clients.
     *
     * @param capabilities the printer capabilities as determined by native lib
     */
    @Override
    public synchronized void setCapabilities(wPrintPrinterCapabilities capabilities) {
        Bundle capabilitiesBundle = null;

        if (capabilities != null) {
            capabilitiesBundle = capabilities.getPrinterCapabilities(printerAddress, false);
            capabilitiesBundle.putString("printer-address", printerAddress);
            capabilitiesBundle.putString("printer-bonjour-name", bonjourName);
            capabilitiesBundle.putString(
                    "request-action",
                    "org.ralvino.intent.ACTION_START_MONITORING_PRINTER_STATUS");
        }

        if (capabilitiesBundle != null && !capabilitiesBundle.isEmpty()) {
            synchronized (capabilityClients) {
                // Each client whose send failed is dropped from capabilityClients while its lock
                // is still held.
                for (ReplyChannel failedClient : filterClients(capabilityClients, new Intent("org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES").putExtras(capabilitiesBundle))) {
                    removeCapabilityClient(failedClient);
                }
            }
        }
    }

    /**
     * Remove the client, returning true if it was removed and there are no other clients.
     * @param client to be removed or canceled. Need not actually be a client.
     */
    @Override
    public boolean removeClient(ReplyChannel client) {
        // Capability delivery stops first, so a removed client gets no further capabilities. The
        // client must be non-null, since getMessenger is called on it below.
        removeCapabilityClient(client);

        synchronized (clients) {
            // Remove client from list
            Log.d(tag, "Removing client, " + client.getMessenger().hashCode() + ", who monitored printer: " + printerAddress);
            // Reports true only when this call actually removed the client and the list is now
            // empty; removing a non-member returns false even if no clients remain.
            boolean empty = clients.remove(client) && clients.isEmpty();
            if (empty && monitorId != 0) {
                // Turn off printer status monitoring in native lib
                Log.d(tag, "No more clients, stopping printer status monitor for printer: " + printerAddress);
                nativeMonitor.stopStatusMonitor(monitorId);
            }
            return (empty);
        }
    }

    public void addCapabilityClient(ReplyChannel client) {
        boolean isClient;
        // Only existing status clients may receive capabilities. The clients lock is released
        // before capabilityClients is locked, so both are never held together here.
        synchronized (clients) {
            isClient = client != null && clients.contains(client);
        }

        if (isClient) {
            synchronized (capabilityClients) {
                if (!capabilityClients.contains(client)) {
                    capabilityClients.add(client);
                }
            }
        }
    }

    public void removeCapabilityClient(ReplyChannel client) {
        synchronized (capabilityClients) {
            capabilityClients.remove(client);
        }
    }
}
