package com.hp.android.print.printer.manager;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.utils.Logger;

public class CombinedPrinterList {

    public static final int MODE_ALL_PATHS = 1;
    public static final int MODE_NO_WIFI_P2P = 2;
    private static final String TAG = CombinedPrinterList.class.getName();
    private final CombinedPrinterComparator comparator = new CombinedPrinterComparator();
    private List<CombinedPrinter> printers = new ArrayList<>();

    public CombinedPrinterList() {
    }

    public CombinedPrinterList(List<CombinedPrinter> combinedPrinters) {
        // The given list is stored as-is, not copied, so later add or remove calls change the
        // caller's list as well.
        printers = combinedPrinters;
    }

    public CombinedPrinter getPrinter(int id) {
        return printers.get(id);
    }

    /**
     * Finds a printer by the URI of its local printer
     *
     * @param uri
     * @return the matching printer, or null
     */

    public @Nullable
    CombinedPrinter findByUri(String uri) {
        CombinedPrinter combinedPrinter = null;

        for (CombinedPrinter p : printers) {
            // Throws if a local printer has a null URI. Returns the first match in list order.
            if (p.getLocalPrinter() != null && p.getLocalPrinter().getUri().toString().equals(uri)) {
                combinedPrinter = p;
                break;
            }
        }
        return combinedPrinter;
    }

    public CombinedPrinterList getPrintersForPaths(PrintCategory... categories) {
        List<CombinedPrinter> combinedPrinters = new ArrayList<>();
        for (PrintCategory category : categories) {
            // Buckets are added in the order of the arguments. A printer appears once, under its
            // current path only.
            combinedPrinters.addAll(getPrinters(category));
        }
        return new CombinedPrinterList(combinedPrinters);
    }

    /**
     * Place a set of {@link CombinedPrinter}s in a proximity ordering sequence<br>
     * The printers reported near over BLE would be at the beginning of the list
     */
    public ArrayList<CombinedPrinter> sortByProximity(ArrayList<CombinedPrinter> printers) {
        ArrayList<CombinedPrinter> proximityPrinters = new ArrayList<>();
        ArrayList<CombinedPrinter> otherPrinters = new ArrayList<>();
        ArrayList<CombinedPrinter> allPrinters = new ArrayList<>();
        for (CombinedPrinter printer : printers) {
            // Stable partition: the original order is kept inside the near group and inside the
            // other group. getBleInformation is called twice per printer.
            if (printer.getBleInformation() != null && printer.getBleInformation().isNear()) {
                proximityPrinters.add(printer);
            } else {
                otherPrinters.add(printer);
            }
        }
        allPrinters.addAll(proximityPrinters);
        allPrinters.addAll(otherPrinters);
        return allPrinters;
    }

    /**
     * @return all the printers in the list
     */
    public List<CombinedPrinter> getAllPrinters() {
        return getPrinters();
    }

    public List<CombinedPrinter> getPrinters() {
        return printers;
    }

    /**
     * Fetches the printers whose current print path is <code>category</code>
     *
     * @param category print path to filter on
     * @return printers, empty if none are found
     */
    public List<CombinedPrinter> getPrinters(PrintCategory category) {
        return getPrinters(category, null);
    }

    public List<CombinedPrinter> getPrinters(PrintCategory category, final Comparator<CombinedPrinter> comparator) {
        List<CombinedPrinter> printers = new ArrayList<>();
        for (CombinedPrinter combinedPrinter : this.printers) {
            // Throws if any printer has no print path, because getPrintPath returns null then.
            if (combinedPrinter.getPrintPath().equals(category)) {
                printers.add(combinedPrinter);
            }
        }

        if (comparator != null) {
            Collections.sort(printers, comparator);
        }
        Logger.info(TAG, "::getCombinedPrinters:" + category + ":" + printers);
        return printers;
    }

    /**
     * Removes the list of printers from the existing printers collection
     *
     * @param printers
     */
    public void removePrinters(List<CombinedPrinter> printers) {
        this.printers.removeAll(printers);
    }

    /**
     * @param combinedPrinter
     * @return true if the printers contains the CombinedPrinter object
     */
    public boolean containsPrinter(CombinedPrinter combinedPrinter) {
        return this.printers.contains(combinedPrinter);
    }

    /*
     * Gives the available printers count
     * @return printers count
     */
    public int getCount() {
        return printers.size();
    }

    /**
     * Query the printers for <code>mode</code> all or only no Wifi P2P paths
     *
     * @param mode
     * @return
     */
    public ArrayList<CombinedPrinter> getPrintersForMode(int mode) {
        ArrayList<CombinedPrinter> combinedPrinters = new ArrayList<>();
        switch (mode) {
            // Each path bucket is sorted by status then model, and the proximity pass then moves
            // near printers to the front. MODE_NO_WIFI_P2P skips both the WifiP2P bucket and the
            // proximity pass. An unknown mode gives an empty list.
            case MODE_ALL_PATHS:
                combinedPrinters.addAll(getPrinters(PrintCategory.LOCAL, this.comparator));
                combinedPrinters.addAll(getPrinters(PrintCategory.CLOUD, this.comparator));
                combinedPrinters.addAll(getPrinters(PrintCategory.WIFIP2P, this.comparator));
                combinedPrinters.addAll(getPrinters(PrintCategory.PPL, this.comparator));
                combinedPrinters = sortByProximity(combinedPrinters);
                break;
            case MODE_NO_WIFI_P2P:
                combinedPrinters.addAll(getPrinters(PrintCategory.LOCAL, this.comparator));
                combinedPrinters.addAll(getPrinters(PrintCategory.CLOUD, this.comparator));
                combinedPrinters.addAll(getPrinters(PrintCategory.PPL, this.comparator));
                break;
            default:
                break;
        }
        return combinedPrinters;
    }

    public void addPrinter(CombinedPrinter combinedPrinter) {
        this.printers.add(combinedPrinter);
    }

    /**
     * Clears all the printers from the list
     */
    public void clear() {
        this.printers.clear();
    }

    /**
     * Removes the printer from the list
     *
     * @param combinedPrinter
     */
    public void removePrinter(CombinedPrinter combinedPrinter) {
        this.printers.remove(combinedPrinter);
    }


    /**
     * Fetches the available printers, follows the order based on proximity<br>
     * @return printers, if none are found the list is empty
     */
    public ArrayList<CombinedPrinter> getSortedPrinters() {

        return getPrintersForMode(MODE_ALL_PATHS);
    }

    /**
     * @return all printers
     */
    public List<CombinedPrinter> getPrinterList() {
        return printers;
    }

    /**
     * Compares one {@link CombinedPrinter} instance with other
     * {@link CombinedPrinter} instance based on the status code, then the model
     */
    public static class CombinedPrinterComparator implements Comparator<CombinedPrinter> {

        public int compareByStatusThenModel(CombinedPrinter combinedPrinter1, CombinedPrinter combinedPrinter2) {

            PrinterStatus printer1Status = combinedPrinter1.getStatus();
            PrinterStatus printer2Status = combinedPrinter2.getStatus();

            boolean printer1StatusIsNotNull = printer1Status != null;
            boolean printer2StatusIsNotNull = printer2Status != null;
            boolean printersStatusAreNotNull = printer1StatusIsNotNull && printer2StatusIsNotNull;
            if (printersStatusAreNotNull) {
                // A higher status code sorts first. If either status is null, the status step is
                // skipped and only the model decides.
                if (printer1Status.getCode() > printer2Status.getCode()) {
                    return -1;
                }

                if (printer1Status.getCode() < printer2Status.getCode()) {
                    return 1;
                }
            }

            // Throws if the first model is null; the model comes from the current path's bundle.
            return combinedPrinter1.getModel().compareTo(combinedPrinter2.getModel());
        }

        @Override
        public int compare(CombinedPrinter combinedPrinter1, CombinedPrinter combinedPrinter2) {
            return compareByStatusThenModel(combinedPrinter1, combinedPrinter2);
        }
    }
}
