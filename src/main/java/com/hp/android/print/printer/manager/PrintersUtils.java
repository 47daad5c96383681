/*
 * Static helpers that read printer bundles. isDifferentPrinter decides whether two bundles
 * describe the same printer by comparing category, then model and net name, then traits for local
 * printers. isValidPrinter checks that the required keys are present, and getImageUri picks one
 * URI from a list.
 */
package com.hp.android.print.printer.manager;

import android.os.Bundle;

import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;

import java.util.ArrayList;

public class PrintersUtils {

    private static final String TAG = PrintersUtils.class.getName();

    /**
     * Method that checks if the current printer and the new printer is the same or not.
     *
     * @param currentBundle the current printer
     * @param newBundle the printer to compare with
     * @return true if the bundles describe different printers
     */
    public static boolean isDifferentPrinter(Bundle currentBundle, Bundle newBundle) {
        Log.d(TAG, "::isDifferentPrinter: [" + UiUtils.bundleToString(currentBundle) + "], [" + UiUtils.bundleToString(newBundle) + "]");
        boolean isDifferentPrinter = false;

        // Identity is checked first: the same object, or two nulls, counts as the same printer, so
        // the result stays false.
        if (currentBundle == newBundle) {
            if (currentBundle == null) {
                Log.d(TAG, "Printer checking: same null bundle");
            }
            else {
                Log.d(TAG, "Printer checking: same bundle: " + currentBundle.getString("org.ralvino.intent.extra.PRINTER_MODEL","") + "@" + currentBundle.getString("org.ralvino.intent.extra.PRINTER_NET_NAME",""));
            }
        } else if (currentBundle == null) {
            // Exactly one bundle is null, so the two can never describe the same printer.
            isDifferentPrinter = true;
            Log.d(TAG, "Printer checking: NOT the same since currentBundle is null");
        } else if (newBundle == null) {
            isDifferentPrinter = true;
            Log.d(TAG, "Printer checking: NOT the same since newBundle is null");
        } else {
            // Missing strings default to "" and missing traits to 0, so two bundles that both lack
            // a key compare equal on it.
            String cExtraPrinterCategory = currentBundle.getString("org.ralvino.intent.extra.PRINTER_CATEGORY","");
            String cExtraPrinterModel = currentBundle.getString("org.ralvino.intent.extra.PRINTER_MODEL","");
            String cExtraPrinterNetName = currentBundle.getString("org.ralvino.intent.extra.PRINTER_NET_NAME","");
            int cExtraPrinterTraits = currentBundle.getInt("org.ralvino.intent.extra.PRINTER_TRAITS", 0);

            String nExtraPrinterCategory = newBundle.getString("org.ralvino.intent.extra.PRINTER_CATEGORY","");
            String nExtraPrinterModel = newBundle.getString("org.ralvino.intent.extra.PRINTER_MODEL","");
            String nExtraPrinterNetName = newBundle.getString("org.ralvino.intent.extra.PRINTER_NET_NAME","");
            int nExtraPrinterTraits = newBundle.getInt("org.ralvino.intent.extra.PRINTER_TRAITS", 0);

            // Categories are compared first, ignoring case; a category difference decides the
            // result before models or addresses are looked at.
            if (!cExtraPrinterCategory.equalsIgnoreCase(nExtraPrinterCategory)) {
                Log.d(TAG, "Printer checking: NOT the same since they have different categories");
                isDifferentPrinter = true;
            }

            else if (!cExtraPrinterModel.equalsIgnoreCase(nExtraPrinterModel)
                    || !cExtraPrinterNetName.equalsIgnoreCase(nExtraPrinterNetName)) {
                // Reached with equal categories; a model or net name that differs other than by
                // case makes the printers different. For example, the same model at two net names
                // differs.
                Log.d(TAG, "Printer checking: NOT the same since printers differ: " + cExtraPrinterModel + "@" + cExtraPrinterNetName + " != " + nExtraPrinterModel + "@" + nExtraPrinterNetName);
                isDifferentPrinter = true;
            }

            // Same model@IP: local printers are still different if their capabilities differ
            else if (IntentUtils.isCategory(currentBundle, "com.hpeprint.intent.category.LOCAL")
                    && (cExtraPrinterTraits != nExtraPrinterTraits)) {
                // Traits are compared only when the current bundle is local; for example, a local
                // printer with the same model and net name but traits 0 against 5 is different.
                // Printers in other categories match on model and net name alone.
                Log.d(TAG, "Printer checking: NOT the same since they have different capabilities");
                isDifferentPrinter = true;
            }
            else {
                Log.d(TAG, "Printer checking: the same printers: " + cExtraPrinterModel + "@" + cExtraPrinterNetName + " == " + nExtraPrinterModel + "@" + nExtraPrinterNetName);
            }
        }
        return isDifferentPrinter;
    }

    /**
     * Bundle.get returns null for an absent key, so category, model and net name need only be
     * present, and empty values pass. The category check uses case-sensitive equals, unlike the
     * case-insensitive comparisons in isDifferentPrinter.
     */
    public static boolean isValidPrinter(Bundle printer) {
        Log.d(TAG, "::isValidPrinter");

        boolean isValidPrinter = false;

        if (printer == null) {
            Log.d(TAG, "isValidPrinter => Null printer");
        }

        // PPL printers don't need the traits
        else if (printer.get("org.ralvino.intent.extra.PRINTER_CATEGORY") == null
                || printer.get("org.ralvino.intent.extra.PRINTER_MODEL") == null
                || printer.get("org.ralvino.intent.extra.PRINTER_NET_NAME") == null
                || (printer.get("org.ralvino.intent.extra.PRINTER_TRAITS") == null
                && !printer.get("org.ralvino.intent.extra.PRINTER_CATEGORY").equals("com.hpeprint.intent.category.PPL"))) {

            // Each required field is logged so the log shows which key was missing.
            Log.d(TAG, "isValidPrinter => Category: " + printer.get("org.ralvino.intent.extra.PRINTER_CATEGORY"));
            Log.d(TAG, "isValidPrinter => Model: " + printer.get("org.ralvino.intent.extra.PRINTER_MODEL"));
            Log.d(TAG, "isValidPrinter => Printer net name: " + printer.get("org.ralvino.intent.extra.PRINTER_NET_NAME"));
            Log.d(TAG, "isValidPrinter => Printer traits: " + printer.get("org.ralvino.intent.extra.PRINTER_TRAITS"));

            Log.d(TAG, "isValidPrinter => Invalid printer bundle");
        } else {
            Log.d(TAG, "The printer has all the necessary information");
            isValidPrinter = true;
        }
        return isValidPrinter;
    }

    /**
     * Method that returns the image Uri: the only entry when the list has one, otherwise the second entry.
     *
     * @return The url of the printer image, or null if not available printer images
     */
    public static String getImageUri(ArrayList<String> printerImages) {
        // With three or more entries, index 1 is still returned, so the first entry is used only
        // when it is the only one; a null list gives null instead of an exception.
        Log.d(TAG, "::getImageUri");
        String imageUri = null;
        if (printerImages == null || printerImages.size() == 0) {
            Log.d(TAG, "Image URI is: null");
        }
        else {
            if (printerImages.size() == 1) {
                imageUri = printerImages.get(0);
            }
            else if (printerImages.size() > 1) {
                imageUri = printerImages.get(1);
            }
            Log.d(TAG, "Image URI is: " + imageUri);
        }
        return imageUri;
    }
}
