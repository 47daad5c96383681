/*
 * Static checks on CombinedPrinter objects: whether one is valid, ready, different from another,
 * color capable, or has the paper trays of another, plus logging of trays and picking an image URI
 * from a list. isPrinterReady builds on isValidPrinter, and haveSameCapabilities builds on
 * containsAllCapabilities. PrintersManager uses isValidPrinter and isPrinterReady to decide which
 * printer may become current and be queried.
 */
package com.hp.android.print.printer.manager;

import com.hp.android.print.preview.job.JobSetupFactory;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.PaperTray;

import java.util.List;
import java.util.Set;

public class PrinterUtils {
    private static final String TAG = PrinterUtils.class.getName();

    /**
     * Returns null for a null or empty list, the only entry for a one-element list, and otherwise
     * the second entry. Example: ["a", "b", "c"] gives "b".
     */
    public static String getImageUri(List<String> imageUris) {
        Logger.info(TAG, "::getImageUri");

        String imageUri = null;

        if ((imageUris == null) || (imageUris.size() == 0)) {
            Logger.info(TAG, "Image URI is: null");
        } else {
            if (imageUris.size() == 1) {
                imageUri = imageUris.get(0);
            } else if (imageUris.size() > 1) {
                imageUri = imageUris.get(1);
            }

            Logger.info(TAG, "Image URI is: " + imageUri);
        }

        return imageUri;
    }

    /**
     * Logs each paper tray on its own line, followed by a "===" separator, under the caller's tag.
     * Null capabilities or a null tray set log nothing.
     */
    public static void logCapabilities(String from, PrinterCapabilities capabilities)
    {
        if (capabilities != null)
        {
            Set<PaperTray> trays = capabilities.getMedias();
            if (trays != null)
            {
                StringBuilder builder = new StringBuilder();
                builder.append("===\n");
                for (PaperTray paperTray : trays)
                {
                    builder.append(paperTray.toString()).append("\n");
                    builder.append("===\n");
                }

                Logger.info(from, builder.toString());
            }
        }
    }

    public static void logCapabilities(String from, CombinedPrinter combinedPrinter)
    {
        if (combinedPrinter != null)
        {
            logCapabilities(from, combinedPrinter.getCapabilities());
        }
    }

    /**
     * One-directional: true when every tray of the first set has a tray in the second that
     * compareTo reports as equal. The second set may hold extras. Example: {A} against {A, B} is
     * true, while {A, B} against {A} is false. Either argument null gives false, and an empty
     * first set gives true.
     */
    public static boolean containsAllCapabilities(PrinterCapabilities printerCapabilities, PrinterCapabilities localCapabilities)
    {
        boolean containsAll = false;

        if ((printerCapabilities != null) && (localCapabilities != null))
        {
            Set<PaperTray> sourceMedias = printerCapabilities.getMedias();
            Set<PaperTray> targetMedias = localCapabilities.getMedias();

            containsAll = true;

            for (PaperTray source : sourceMedias)
            {
                boolean found = false;
                for (PaperTray target : targetMedias)
                {
                    if (source.compareTo(target) == 0)
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    containsAll = false;
                    break;
                }
            }
        }

        return containsAll;
    }

    /**
     * Invalid printers are never ready. An OFFLINE printer is rejected only when it uses the LOCAL
     * print path, so a printer on cloud or other paths counts as ready even when offline.
     */
    public static boolean isPrinterReady(CombinedPrinter printer)
    {
        // Check that we have a valid printer object
        boolean ready = false;
        if (!isValidPrinter(printer))
        {
            Logger.info(TAG, "::isPrinterReady:invalid printer");
        }
        // Check that if the printing category is local, the printer is not offline
        else if (IntentUtils.usesPrintPath(printer, PrintCategory.LOCAL) && PrinterStatus.OFFLINE.equals(printer.getStatus()))
        {
            Logger.info(TAG, "::isPrinterReady:local offline printer");
        }
        else
        {
            Logger.info(TAG, "::isPrinterReady:printer is ready");
            ready = true;
        }

        return ready;
    }

    /**
     * Two nulls are the same. A null old printer and a non-null new one are different. Otherwise
     * the result follows oldPrinter.equals(potentialPrinter).
     */
    public static boolean isDifferentPrinter(final CombinedPrinter oldPrinter, final CombinedPrinter potentialPrinter)
    {
        boolean isDifferent = true;

        Logger.info(TAG, "::isDifferentPrinter: [" + oldPrinter + "], [" + potentialPrinter + "]");
        if ((oldPrinter == null) && (potentialPrinter == null))
        {
            isDifferent = false;
        }
        // An old printer equal to the new one is not different
        else if ((oldPrinter != null) && (oldPrinter.equals(potentialPrinter)))
        {
            isDifferent = false;
        }

        return isDifferent;
    }

    /**
     * A printer is valid when it has a printing path and a model, and also a net name unless its
     * print path is PPL. A printer on the PPL path may lack a net name.
     */
    public static boolean isValidPrinter(CombinedPrinter printer)
    {
        boolean isValid = false;

        Logger.info(TAG, "::isValidPrinter");

        if (printer == null || printer.getPrintingPath() == null)
        {
            Logger.info(TAG, "isValidPrinter => Null printer");
        }
        else
        {
            String printerModel = printer.getModel();
            PrintCategory printCategory = printer.getPrintPath();
            String printerNetName = printer.getNetName();

            if (printerModel == null || (printerNetName == null && printCategory != PrintCategory.PPL))
            {
                Logger.info(TAG, "isValidPrinter => Category: " + printCategory);
                Logger.info(TAG, "isValidPrinter => Model: " + printerModel);
                Logger.info(TAG, "isValidPrinter => Printer net name: " + printerNetName);
                Logger.info(TAG, "isValidPrinter => Invalid printer bundle");
            }
            else
            {
                isValid = true;
                Logger.info(TAG, "The printer has all the necessary information");
            }
        }

        return isValid;
    }
    /**
     * Both printers must be non-null. The result is containsAllCapabilities on their capabilities,
     * so it checks only that printer2 has every tray of printer1, and swapping the arguments can
     * change it.
     */
    public static boolean haveSameCapabilities(CombinedPrinter printer1, CombinedPrinter printer2) {

        if (printer1 == null || printer2 == null) {
            return false;
        }

        PrinterCapabilities capabilities1 = printer1.getCapabilities();
        PrinterCapabilities capabilities2 = printer2.getCapabilities();

        return containsAllCapabilities(capabilities1, capabilities2);
    }

    /**
     * A null printer is not color. Otherwise the answer is whatever color mode JobSetupFactory
     * picks from the printer's capabilities.
     */
    public static boolean isColorPrinter(CombinedPrinter printer) {
        return printer != null && JobSetupFactory.chooseColorMode(printer.getCapabilities()) == ColorMode.COLOR;
    }

}
