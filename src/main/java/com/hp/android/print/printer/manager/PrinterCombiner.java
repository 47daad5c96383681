package com.hp.android.print.printer.manager;

import android.support.annotation.Nullable;

import com.hp.android.print.printer.Printer;
import com.hp.android.print.printer.PrinterInfo;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.wifip2p.data.WifiP2pPrinter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Merges printer records that describe the same device into one CombinedPrinter.
 */
public class PrinterCombiner
{
    private static final String LOG_TAG = PrinterCombiner.class.getName();

    /**
     * Combines the provided {@link PrinterInfo} with the matching printers in the CombinedPrinterList.
     * If no matching printer exists in the {@link CombinedPrinterList}, a new combined printer is
     * returned, and it is <b>not added to the {@link CombinedPrinterList}</b>.
     *
     * @param combinedList the printer list
     * @param newPrinter new PrinterInfo to combine with existing printers.
     * @return combined printer, or null if there is no match and the new printer is not a {@link Printer}.
     */
    public static synchronized CombinedPrinter combineWithExisting(CombinedPrinterList combinedList, PrinterInfo newPrinter){
        CombinedPrinter result;
        //get all printers matching the new one
        ArrayList<CombinedPrinter> combinedPrinters = new ArrayList<>(getMatchingPrinters(combinedList, newPrinter));

        // If there are no matches, a new combined printer is created, and it is NOT added to
        // the combined list.
        if (combinedPrinters.size() == 0 && newPrinter instanceof Printer)
        {
            result = new CombinedPrinter((Printer)newPrinter);
        }
        else if (combinedPrinters.size() > 0)
        {
            result =  combineCombinedPrinters(combinedPrinters);
            //update printer list
            combinedList.removePrinters(combinedPrinters);
            result.addToCombinedPrinter(newPrinter);
        }
        else
        {
            result = null;
        }

        return result;
    }

    /**
     * With one entry that same object is returned unchanged; with several, a new printer is built,
     * and for each path the last non-null printer in list order wins. An empty list throws.
     */
    public static CombinedPrinter combineCombinedPrinters(ArrayList<CombinedPrinter> combinedPrinters)
    {
        CombinedPrinter result;

        if(combinedPrinters.size() == 1)
        {
            result = combinedPrinters.get(0);
        }
        else
        {
            //we are going to combine the combined printers
            LocalPrinter localPrinter = null;
            CloudPrinter cloudPrinter = null;
            WifiP2pPrinter wifiP2pPrinter = null;
            Service pplPrinter = null;

            for(CombinedPrinter combined : combinedPrinters)
            {
                Logger.info(LOG_TAG, "::combineCombinedPrinters: combining: " + combined);
                if(combined.getLocalPrinter() != null){
                    localPrinter = combined.getLocalPrinter();
                }
                if(combined.getCloudPrinter() != null){
                    cloudPrinter = combined.getCloudPrinter();
                }
                if(combined.getWifiP2pPrinter() != null){
                    wifiP2pPrinter = combined.getWifiP2pPrinter();
                }
                if(combined.getPPLPrinter() != null)
                {
                    pplPrinter = combined.getPPLPrinter();
                }
            }

            // The local printer may be null here; the other paths are added on top of it.
            result = new CombinedPrinter(localPrinter);
            result.addToCombinedPrinter(cloudPrinter);
            result.addToCombinedPrinter(wifiP2pPrinter);
            result.addToCombinedPrinter(pplPrinter);
            Logger.info(LOG_TAG, "::combineCombinedPrinters: combinedPrinter: " + result);
        }

        return result;
    }

    /**
     * Compare two MAC Addresses to see if they are the same.
     *
     * @param mac1 the first MAC.
     * @param mac2 the second MAC.
     * @return true if approximately the same or false if not.
     */
    public static boolean macAddressMatches(@Nullable String mac1, @Nullable String mac2)
    {

        boolean result = false;

        // the first two characters are ignored, the rest is compared case-insensitively
        if (mac1 != null && mac2 != null && mac1.length() == mac2.length())
        {
            result = mac1.regionMatches(true, 2, mac2, 2, mac2.length() - 2);
        }

        return result;
    }

    public static boolean anyMacMatches(List<String> macAddresses, List<String> macAddressesMoreToMatch)
    {
        boolean result = false;

        if (macAddresses != null && macAddressesMoreToMatch != null)
        {
            for (String macAddress : macAddresses)
            {
                for (String match : macAddressesMoreToMatch)
                {

                    // Unlike macAddressMatches, this comparison needs the whole string to be equal
                    // apart from case. A null element throws.
                    if(macAddress.toUpperCase().equals(match.toUpperCase()))
                    {
                        result = true;
                        Logger.info(LOG_TAG, "getCombinedMatches:: match: MAC:" + match.toUpperCase() );
                        break;
                    }
                }

                // Stops at the first match across both loops.
                if (result) break;
            }
        }

        return result;
    }

    /**
     * Returns the set of {@link CombinedPrinter}s matching (by serial, MAC address or printing path) to the given {@link PrinterInfo}.
     */
    public static Set<CombinedPrinter> getMatchingPrinters(CombinedPrinterList printerList, PrinterInfo sourcePrinter)
    {

        Set<CombinedPrinter> matches;

        // A null source gives an empty set, so a null printer never matches anything.
        if(sourcePrinter == null)
        {
            matches = new HashSet<>();
        }
        else
        {
            matches = new HashSet<>();

            List<CombinedPrinter> printers = printerList.getPrinters();

            for (CombinedPrinter printer : printers)
            {
                //compare serial IDs
                if (printer.getSerialID() != null && printer.getSerialID().equals(sourcePrinter.getSerialID()))
                {
                    Logger.info(LOG_TAG, "getCombinedMatches:: match: SERIAL:" + printer.getSerialID() + " |||||" + (printer.getBundle() + " ===== "));
                    matches.add(printer);
                }
                else if (anyMacMatches(printer.getMacAddress(), sourcePrinter.getMacAddress()))
                {
                    Logger.info(LOG_TAG, "getCombinedMatches:: match: Printer |||||" + (printer.getBundle() + " ===== "));
                    matches.add(printer);
                }
                else if(sourcePrinter.equals(printer.getPrintingPath()))
                {
                    Logger.info(LOG_TAG, "getCombinedMatches:: match: Printer |||||" + (printer.getBundle() + " ===== "));
                    matches.add(printer);
                }
            }
        }

        return matches;
    }

}
