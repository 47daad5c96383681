/*
 * Collects local printers found on the network, keyed by URI path, until two pieces of data have
 * arrived for each: LEDM details fetched by a background task and capabilities delivered in a
 * bundle. addPrinter queues the printer and starts a LedmFetchTask on a cached thread pool, whose
 * result returns through onPostExecute to updateLedmInformation; updateCapabilities is called from
 * outside. Each update clears its wait flag and calls sendIfReady, which hands the printer once to
 * its callback or, with no callback, publishes it through LocalDiscoveryService. Removing a
 * printer cancels an unfinished fetch and drops its entry.
 */
package com.hp.android.print.printer;

import android.os.AsyncTask;
import android.os.Bundle;

import com.hp.android.print.job.PrintIntents;
import com.hp.android.print.printer.discovery.LocalDiscoveryService;
import com.hp.android.print.printer.ledm.AdapterFetcher;
import com.hp.android.print.printer.ledm.DiscoverySession;
import com.hp.android.print.printer.ledm.ManifestFetcher;
import com.hp.android.print.printer.ledm.ProductConfigFetcher;
import com.hp.android.print.printer.ledm.exception.DiscoveryException;
import com.hp.android.print.printer.ledm.exception.UnsupportedResourceException;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.eprint.ledm.data.ProductInformation;
import com.hp.eprint.local.data.printer.LocalPrinter;

import org.soltazo.PrinterBundleMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrinterQueue {

    private static final String TAG = PrinterQueue.class.getName();

    /**
     * Keyed by the printer URI path. updateCapabilities looks entries up by the bundle's printer
     * address, so an address that differs from the path finds nothing and the bundle is ignored.
     */
    private Map<String, QueuedPrinter> queue;
    /**
     * A cached pool gives each queued printer's LEDM fetch its own thread instead of waiting
     * behind other fetches.
     */
    private ExecutorService executor;

    public PrinterQueue() {
        queue = new ConcurrentHashMap<String, QueuedPrinter>();
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Runs on the main thread via onPostExecute, and the result is dropped if the printer was
     * removed meanwhile. The wait flag is cleared even when a caught fetch failure left fields
     * null, so such a failure does not block delivery.
     */
    private void updateLedmInformation(LedmInformation ledmInformation) {

        String path = ledmInformation.printerPath;
        QueuedPrinter queuedPrinter = queue.get(path);
        if (queuedPrinter != null) {
            queuedPrinter.printer.setMacAddress(ledmInformation.macAddresses);
            queuedPrinter.printer.setSerialNumber(ledmInformation.serialNumber);
            queuedPrinter.printer.setMakeAndModel(ledmInformation.makeAndModel);
            queuedPrinter.printer.setProductNumber(ledmInformation.productNumber);
            queuedPrinter.waitingForLedm = false;
            Logger.info(TAG, "::setPrinterLedmInformation: " + queuedPrinter.printer.toString());
            sendIfReady(queuedPrinter);

        }
    }

    /**
     * Delivery needs both waits finished and the entry not yet sent. Setting sent first keeps
     * later updates from delivering the same printer twice.
     */
    private void sendIfReady(QueuedPrinter queuedPrinter) {
        if (!queuedPrinter.waitingForCapabilities && !queuedPrinter.waitingForLedm && !queuedPrinter.sent) {
            queuedPrinter.sent = true;

            String path = queuedPrinter.printer.getUri().getPath();
            Logger.info(TAG, "Printer (" + path + ") send: there are " + countPending() + " in the queue.");
            if (queuedPrinter.callback != null) {
                queuedPrinter.callback.onPrinterFound(queuedPrinter.printer);
            } else {
                // Notify to the publish printer way
                notifyDiscoveryService(queuedPrinter.printer, queuedPrinter.action);
            }
        }
    }

    private void notifyDiscoveryService(LocalPrinter localPrinter, String action) {
        LocalDiscoveryService.publishPrinter(localPrinter, action);
    }

    /**
     * Counts entries not yet delivered and logs each one's outstanding waits. The count is used
     * only in log messages.
     */
    private int countPending() {
        int c = 0;
        for (QueuedPrinter p : queue.values()) {
            if (!p.sent) {
                Logger.info(TAG, "Printer in queue " + p.printer.getUri().getPath() +
                        " waiting for LEDM? " + p.waitingForLedm +
                        " waiting for Capabilities? " + p.waitingForCapabilities);

                c++;
            }
        }
        return c;
    }

    public void removeAllPrinters() {
        //Use a copy to avoid concurrente modifications
        List<QueuedPrinter> printerList = new ArrayList<QueuedPrinter>(queue.values());
        for (QueuedPrinter queuedPrinter : printerList) {
            removePrinter(queuedPrinter.printer);
        }
    }

    /**
     * Fills in capabilities, images, status, device ID, model and address from the bundle, then
     * clears the capabilities wait. Bundles for paths not in the queue are ignored, and a later
     * bundle for a queued path overwrites these fields.
     */
    public void updateCapabilities(Bundle bundle) {
        String path = PrinterBundleMapper.getPrinterAddress(bundle);
        QueuedPrinter queuedPrinter = queue.get(path);
        if (queuedPrinter != null) {
            queuedPrinter.printer.setCapabilities(PrinterBundleMapper.toPrinterCapabilities(bundle));
            queuedPrinter.printer.setPrinterImages(PrinterBundleMapper.getPrinterIconUrls(bundle));
            queuedPrinter.printer.setStatus(PrintIntents.parsePrinterStatus(bundle));
            queuedPrinter.printer.setDeviceID(PrinterBundleMapper.getDeviceIdentifier(bundle));
            queuedPrinter.printer.setModel(PrinterBundleMapper.getPrinterMakeModel(bundle));
            queuedPrinter.printer.setAddress( NetworkConnectivity.resolveHost( PrinterBundleMapper.getPrinterAddress(bundle) ) );

            queuedPrinter.waitingForCapabilities = false;
            Logger.info(TAG, "::setPrinterCapabilities: " + queuedPrinter.printer.toString());
            sendIfReady(queuedPrinter);
        }
    }

    public void removePrinter(LocalPrinter printer) {
        removePrinterByPath(printer.getUri().getPath());
    }

    /**
     * Cancelling with interruption stops a fetch still in flight, and AsyncTask then skips
     * onPostExecute for it. Null or unknown paths do nothing.
     */
    public synchronized void removePrinterByPath(String path) {
        if ((path != null) && queue.containsKey(path)) {
            QueuedPrinter queuedPrinter = queue.get(path);
            if (queuedPrinter.task.getStatus() != AsyncTask.Status.FINISHED) {
                queuedPrinter.task.cancel(true);
            }
            queue.remove(path);
            Logger.info(TAG, "Printer removed from queue " + path + " queue:" + countPending());
        }
    }

    /**
     * Returns true for a new printer, or for an already queued one reported again with the
     * single-printer-found action. A new entry starts its LEDM fetch at once and, unless the
     * action is single-printer-found, is published right away with the data it has so far. If it
     * has no callback, it is published again once complete. A printer whose URI path is null is
     * never queued.
     */
    public synchronized boolean addPrinter(LocalPrinter printer, PrinterFoundListener callback,
                                           String action) {
        boolean newPrinter = false;
        String path = printer.getUri().getPath();
        if (path != null) {
            if (!queue.containsKey(path)) {
                QueuedPrinter queuedPrinter = new QueuedPrinter(printer);
                queuedPrinter.task = new LedmFetchTask(path);
                queuedPrinter.task.executeOnExecutor(executor);
                queuedPrinter.callback = callback;
                queuedPrinter.action = action;

                queue.put(path, queuedPrinter);
                if (!"com.hpeprint.intent.action.SINGLE_PRINTER_FOUND".equals(action)) {
                    notifyDiscoveryService(printer, action);
                }
                newPrinter = true;

                Logger.info(TAG,
                        "Printer added to the queue " + printer.getUri().getPath() + " quantity: " +
                                countPending());
            } else if ("com.hpeprint.intent.action.SINGLE_PRINTER_FOUND".equals(action)) {
                // Printer found again: allow it to be sent once more
                queue.get(path).sent = false;
                // Resetting sent lets the next update that reaches sendIfReady deliver this
                // printer again. If both waits are already over, that takes a later
                // updateCapabilities call.
                newPrinter = true;
            }
        }

        return newPrinter;
    }

    /**
     * Per-printer progress record. Both wait flags start true and sent starts false, so nothing is
     * delivered until both updates have run.
     */
    class QueuedPrinter {

        public LocalPrinter printer;
        public PrinterFoundListener callback;
        public boolean waitingForLedm, waitingForCapabilities, sent;
        public LedmFetchTask task;
        public String action;

        QueuedPrinter(LocalPrinter printer) {
            waitingForLedm = true;
            waitingForCapabilities = true;
            sent = false;
            this.printer = printer;
        }
    }

    /**
     * LEDM details for one printer; any field may stay null when its fetch failed.
     */
    private class LedmInformation {
        public String printerPath;
        public List<String> macAddresses;
        public String serialNumber;
        public String productNumber;
        public String makeAndModel;
    }

    private class LedmFetchTask extends AsyncTask<Void, Void, LedmInformation> {

        private String printerPath;

        public LedmFetchTask(String printerPath) {
            this.printerPath = printerPath;
        }

        /**
         * Fetches the product config first, then the adapter list from the manifest. A caught
         * failure at any step returns what was filled so far; for example, a failing product
         * config leaves every field except printerPath null.
         */
        private LedmInformation fetchLedmInformation(String printerPath) {
            Logger.info(TAG, "::getLEDMInformation: " + printerPath);
            LedmInformation ledmInformation = new LedmInformation();
            ledmInformation.printerPath = printerPath;

            try {
                DiscoverySession discoverySession = new DiscoverySession(printerPath);
                ProductConfigFetcher productConfigFetcher = new ProductConfigFetcher(discoverySession);
                ManifestFetcher manifestFetcher = new ManifestFetcher(discoverySession);
                AdapterFetcher adapterFetcher = new AdapterFetcher(discoverySession);

                ProductInformation productInformation = productConfigFetcher.getProductConfig().getProductInformation();
                ledmInformation.serialNumber = productInformation.getSerialNumber();
                ledmInformation.productNumber = productInformation.getProductNumber();
                ledmInformation.makeAndModel = productInformation.getMakeAndModel();
                ledmInformation.macAddresses = adapterFetcher.getMacAddresses(manifestFetcher.getAdaptersUrl());

            } catch (DiscoveryException|UnsupportedResourceException|NullPointerException e) {
                Logger.info(TAG, "Unable to get LEDM information from the printer " + printerPath);
            }

            return ledmInformation;
        }

        @Override
        protected LedmInformation doInBackground(Void... params) {
            return fetchLedmInformation(printerPath);
        }

        @Override
        protected void onPostExecute(LedmInformation result) {
            updateLedmInformation(result);
        }

    }
}
