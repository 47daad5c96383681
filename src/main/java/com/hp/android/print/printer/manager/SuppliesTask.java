/*
 * Resolves the printer address passed as the first execute argument on a background thread. Then,
 * on the main thread, it starts a SuppliesStateLoader for the current printer, only if that
 * printer has a domain name. The loader gets a host name built from the domain name, a fixed queue
 * name and a one-element address array. A failed lookup still starts loading, with a null address
 * in that array.
 */
package com.hp.android.print.printer.manager;

import android.os.AsyncTask;
import android.os.Bundle;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.printer.SuppliesLoaderListener;
import com.hp.android.print.utils.Log;
import com.hp.esupplies.supplyState.SuppliesStateLoader;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the printer address in the background and then starts loading the supply info for the current printer
 */
public class SuppliesTask extends AsyncTask<String, Void, InetAddress> {

    private static final String TAG = SuppliesTask.class.getName();

    /**
     * QUEUE_NAME is passed unchanged to startLoadSupplyInfo, and LOCAL_DOTS is appended to the
     * domain name; for example, a domain name "abc" gives the host name "abc.local.".
     */
    final String QUEUE_NAME = "ipp/local";
    final String LOCAL_DOTS = ".local.";

    @Override
    protected InetAddress doInBackground(String... strings) {
        Log.d(TAG, "::SuppliesTask:doInBackground ");

        InetAddress currentPrinterAddress = null;
        try {
            // InetAddress.getByName may do a blocking name lookup, which is why it runs in
            // doInBackground; only strings[0] is read, and any further arguments are ignored.
            currentPrinterAddress = InetAddress.getByName(strings[0]);
        } catch (UnknownHostException uhe) {
            // A failed lookup is logged and null is returned, and onPostExecute receives that
            // null.
            Log.e(TAG, strings[0] + " is invalid", uhe);
        }
        return currentPrinterAddress;
    }

    @Override
    protected void onPostExecute(InetAddress printerAddress) {

        Log.d(TAG, "::SuppliesTask:onPostExecute ");

        // This array may hold a single null when resolution failed in doInBackground.
        InetAddress[] printerAddresses = new InetAddress[]{printerAddress};

        CombinedPrinter currentPrinter = PrintersManager.getInstance().getCurrentPrinter();
        // The current printer is read only after resolution, so it may differ from the printer
        // whose address was resolved; with no current printer the bundle is null and nothing is
        // loaded.
        Bundle printerBundle = (currentPrinter == null) ? null : currentPrinter.getBundle();

        if (printerBundle != null && printerBundle.getString("org.ralvino.intent.extra.PRINTER_DOMAIN_NAME") != null) {
            String hostName = printerBundle.getString("org.ralvino.intent.extra.PRINTER_DOMAIN_NAME") + LOCAL_DOTS;

            // The listener is given the printer's net name, while the loader is given the
            // domain-based host name.
            SuppliesLoaderListener suppliesLoaderListener = new SuppliesLoaderListener(EprintApplication.getAppContext(), printerBundle.getString("org.ralvino.intent.extra.PRINTER_NET_NAME"));
            SuppliesStateLoader supplyStateLoader = new SuppliesStateLoader();
            supplyStateLoader.setEventListener(suppliesLoaderListener);
            supplyStateLoader.startLoadSupplyInfo(hostName, QUEUE_NAME, printerAddresses, null);

            Log.d(TAG, "Listener called with hostname=" + hostName + " and printer=" + printerAddress);
        } else {
            // Nothing is loaded and nothing here retries; a later execution of the task is needed.
            Log.d(TAG, "Could not add sure supply listener at this time for sure supply due not availability of all printer's data, likely in another printer discovery process this will be possible.");
        }
    }

}
