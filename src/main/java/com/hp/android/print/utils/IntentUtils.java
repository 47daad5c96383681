package com.hp.android.print.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.job.CloudPrintService;
import com.hp.android.print.job.LocalPrintService;
import com.hp.android.print.job.PplPrintService;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;

import java.util.ArrayList;

public class IntentUtils
{
    private static final String TAG = IntentUtils.class.getName();

    /**
     * Creates an intent appropriate for the given category.
     * @param context Context for way service will operate.
     * @param category  Add a new category to the intent. Categories
     *                  provide additional detail about the action the intent
     *                  performs. For example, LAUNCHER_CATEGORY tells that
     *                  this intent should be listed in the app's launcher.
     */
    public static Intent createIntent(Context context, String action, String category)
    {
        // An unknown, empty or null category gives a null class, and the intent then names no
        // service.
        return createIntent(context, action, category, getServiceClassForCategory(category));
    }

    /**
     * Creates an intent explicitly for a local, cloud, or PPL service depending
     * on the input service class.
     * @param context       Context for way service will operate.
     * @param category      Add a new category to the intent. Categories
     *                      provide additional detail about the action the intent
     *                      performs.
     * @param serviceClass  The class of the requested service.  E.g.,
     *                      PplPrintService.class; null gives an intent naming no service.
     * @return The requested intent.
     */
    public static Intent createIntent(Context context, String action, String category, Class<?> serviceClass)
    {
        Intent intent = (serviceClass == null) ? new Intent(action) : new Intent(action, null, context, serviceClass);
        // Limits delivery to this app's package.
        intent.setPackage( EprintApplication.getAppContext().getPackageName() );

        // Category defines the service.
        if (category != null) {
            intent.addCategory(category);
        }

        return intent;
    }

    public static Intent setPackage(Intent intent)
    {
        return intent.setPackage( EprintApplication.getAppContext().getPackageName() );
    }

    public static Intent setDefaultPackage(Intent intent)
    {
        return setPackage(intent);
    }

    /** A new intent holding only the printer extras of the given one. */
    public static Intent getPrinterIntent(Intent intent)
    {
        return copyPrinterExtras(intent);
    }

    /**
     * Get the service class that best matches the given category.
     * @param category The category we are operating on.
     * @return The service class that matches the input.
     */
    public static Class<?> getServiceClassForCategory(@android.support.annotation.Nullable String category)
    {
        Class<?> serviceClass = null;

        // Category names are compared case-insensitively. A null or empty name returns null after
        // logging a warning.
        if (category == null || category.isEmpty())
        {
            Logger.warning(TAG, "Invalid category");
        }
        else if (category.equalsIgnoreCase("com.hpeprint.intent.category.LOCAL"))
        {
            serviceClass = LocalPrintService.class;
        }
        else if (category.equalsIgnoreCase("com.hpeprint.intent.category.CLOUD"))
        {
            serviceClass = CloudPrintService.class;
        }
        else if (category.equalsIgnoreCase("com.hpeprint.intent.category.PPL"))
        {
            serviceClass = PplPrintService.class;
        }
        else
        {
            Logger.warning(TAG, "Unexpected category: " + category);
        }

        return serviceClass;
    }

    /**
     * Inspects the extras to see if the category for the input category
     * matches the category in the extras.
     * @param extras        The extras to inspect
     * @param category      The cattegory string to compare.
     * @return True if the extras match the category.
     */
    public static boolean isSubCategory(Bundle extras, String subCategory)
    {
        return ((extras == null) ? false : subCategory.equalsIgnoreCase(extras.getString("com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY")));
    }

    public static boolean isCategory(Bundle extras, String category)
    {
        // category must not be null when extras is non-null. The comparison is case-insensitive.
        return ((extras == null) ? false : category.equalsIgnoreCase(extras.getString("org.ralvino.intent.extra.PRINTER_CATEGORY")));
    }

    /**
     * Add printer extras to the given intent. If the printer argument is null,
     * null extras are added.
     * @param intent  The intent to add the extras to
     */
    public static void putPrinterExtras(Intent intent, CombinedPrinter printer)
    {
        // Bundle contents are merged over the existing extras; an empty bundle leaves them
        // unchanged.
        intent.putExtras( (printer != null) ? printer.getBundle() : new Bundle() );
    }

    /**
     * Sets the appropriate intent category for the given print path. This allows plugin's to
     * target a wide range of printer types as opposed to just a specific category.
     * @param intent        The intent to modify
     * @param printCategory The printer stream category associated with the intent.
     */
    public static void applyPrintPathCategory(Intent intent, PrintCategory printCategory)
    {
        Intent intentToFill = new Intent();

        intentToFill.addCategory( printCategory.getIntentCategory() );

        // FILL_IN_CATEGORIES replaces categories only when the target intent has none, so an
        // intent that already has categories keeps them.
        intent.fillIn(intentToFill, Intent.FILL_IN_CATEGORIES);
    }

    /**
     * Remove printer extras associated with the given bundle using the
     * {@link #putPrinterExtras(android.content.Intent, com.hp.android.print.printer.manager.CombinedPrinter)}
     * API.
     * @param bundle  Bundle with printer extras to remove.
     */
    public static void removePrinterExtras(Bundle bundle)
    {
        bundle.remove( "org.ralvino.intent.extra.PRINTER" );
        bundle.remove( "org.ralvino.intent.extra.PRINTER_CATEGORY" );
        bundle.remove( "org.ralvino.intent.extra.PRINTER_MODEL" );
        bundle.remove( "org.ralvino.intent.extra.PRINTER_NET_NAME" );
        bundle.remove( "org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES" );
        bundle.remove( "com.hpeprint.intent.extra.PRINTER_IMAGES" );
        bundle.remove( "com.hpeprint.intent.extra.PRINTER_BUNDLE" );
        bundle.remove( "com.hpeprint.intent.extra.PRINTER_STATUS" );
        bundle.remove( "com.hpeprint.intent.extra.PRINTER_LAST_TIME_USED" );
        bundle.remove( "org.ralvino.intent.extra.PRINTER_DOMAIN_NAME" );
    }

    public static boolean supportsPrinting(CombinedPrinter printer)
    {
        boolean result = false;

        if (printer != null)
        {
            // PPL printers are treated as if capabilities are known.
            if (printer.getPrintPath() == PrintCategory.PPL)
            {
                result = true;
            }
            else if (printer.getCapabilities() != null)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Inspects the extras to see if the subcategory for the input subcategory
     * matches the subcategory in the extras.
     * @param printer       The printer to inspect
     * @param subCategory   The subcategory string to compare.
     * @return True if the extras match the subcategory.
     */
    public static boolean hasSubCategory(CombinedPrinter printer, String subCategory)
    {
        // subCategory must not be null when printer is non-null.
        return ((printer == null) ? false : subCategory.equalsIgnoreCase(printer.getSubCategory()));
    }

    /**
     * Detects if the input printer can print via the print path.
     * To test if the printer supports printing in any way see
     * {@link #supportsPrinting(CombinedPrinter)}.
     * @param printer   The printer to inspect
     * @param printCategory The category (path) of the printer to test against.
     * @return True if the print path matches the input category.
     */
    public static boolean usesPrintPath(CombinedPrinter printer, PrintCategory printCategory)
    {
        return ((printer != null) && (printer.getPrintPath() == printCategory));
    }

    /**
     * Returns a deep copy of the given intent with only EXTRA parameters.
     * @param intent The intent to copy extras from.
     * @return New intent containing deep copy of the printer extras.
     */
    public static Intent copyPrinterExtras(Intent intent)
    {
        // Copies only what extractPrinterBundle keeps; for example, sub-category and last-used
        // time are dropped.
        Bundle bundle = extractPrinterBundle(intent);
        Intent newIntent = new Intent();
        newIntent.putExtras( bundle );

        return newIntent;
    }

    /**
     * Gets a bundle of printer extras
     * @param bundle Printer extras
     * @return Bundle containing only printer extras (if available)
     */
    public static Bundle getPrinterExtras(Bundle bundle)
    {
        Bundle newExtras = new Bundle();

        // Copy the printer information into the new bundle.
        if (bundle != null && bundle.containsKey( "org.ralvino.intent.extra.PRINTER" ))
        {
            newExtras.putParcelable( "org.ralvino.intent.extra.PRINTER",
                bundle.getParcelable( "org.ralvino.intent.extra.PRINTER" ) );

            String printerCategory = bundle.getString( "org.ralvino.intent.extra.PRINTER_CATEGORY" );

            // The string keys are always written, even as null when absent, so the result contains
            // them; status, capabilities and last-used are copied only when present.
            newExtras.putString( "org.ralvino.intent.extra.PRINTER_CATEGORY",
                printerCategory);

            newExtras.putString( "com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY",
                bundle.getString( "com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY" ) );

            newExtras.putString( "org.ralvino.intent.extra.PRINTER_MODEL",
                bundle.getString( "org.ralvino.intent.extra.PRINTER_MODEL" ) );

            newExtras.putString( "org.ralvino.intent.extra.PRINTER_NET_NAME",
                bundle.getString( "org.ralvino.intent.extra.PRINTER_NET_NAME" ) );

            newExtras.putString( "org.ralvino.intent.extra.PRINTER_DOMAIN_NAME",
                 bundle.getString( "org.ralvino.intent.extra.PRINTER_DOMAIN_NAME" ) );

            newExtras.putStringArrayList( "com.hpeprint.intent.extra.PRINTER_IMAGES",
                bundle.getStringArrayList( "com.hpeprint.intent.extra.PRINTER_IMAGES" ));

            Logger.info(TAG, "IntentUtils = domain " +
                newExtras.getString( "org.ralvino.intent.extra.PRINTER_DOMAIN_NAME" ));

            if ( bundle.containsKey( "org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES" ) )
            {
                newExtras.putSerializable( "org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES",
                    bundle.getSerializable( "org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES" ) );
            }

            newExtras.putBundle( "com.hpeprint.intent.extra.PRINTER_BUNDLE",
                bundle.getBundle( "com.hpeprint.intent.extra.PRINTER_BUNDLE" ) );

            if ( bundle.containsKey( "com.hpeprint.intent.extra.PRINTER_STATUS" ) )
            {
                /**
                 * Cloud printers always get the online status.
                 */
                if(printerCategory.equals( "com.hpeprint.intent.category.CLOUD" ))
                {
                    newExtras.putString( "com.hpeprint.intent.extra.PRINTER_STATUS", PrinterStatus.ONLINE.toString() );
                }
                else
                {
                    newExtras.putString( "com.hpeprint.intent.extra.PRINTER_STATUS",
                        bundle.getString( "com.hpeprint.intent.extra.PRINTER_STATUS" ) );
                }
            }

            if ( bundle.containsKey( "com.hpeprint.intent.extra.PRINTER_LAST_TIME_USED" ) )
            {
                newExtras.putLong( "com.hpeprint.intent.extra.PRINTER_LAST_TIME_USED",
                    bundle.getLong( "com.hpeprint.intent.extra.PRINTER_LAST_TIME_USED" ) );
            }
        }
        else
        {
            Logger.info(TAG, "getPrinterExtras received an invalid bundle");
        }

        return newExtras;
    }

    /**
     * Replaces the extras of an intent with the printer's bundle, or with
     * empty extras if the printer is null.
     * @param newIntent New intent to replace extras on.
     * @param printer Source printer extras
     */
    public static void replacePrinterExtras(Intent newIntent, CombinedPrinter printer)
    {

        // replaceExtras drops every existing extra, including ones that have nothing to do with
        // the printer.
        Bundle newExtras = (printer != null) ? printer.getBundle() : new Bundle();

        newIntent.replaceExtras( newExtras );
    }

    /**
     * Extracts the printer extras of the given intent.
     * @param intent Input intent
     * @return Bundle containing only printer extras from input.
     */
    public static Bundle extractPrinterBundle(Intent intent)
    {
        Bundle newExtras = new Bundle();
        // intent must not be null.
        Bundle extras = intent.getExtras();

        // Extract the printer extras into the new bundle.
        if (extras != null && extras.containsKey( "org.ralvino.intent.extra.PRINTER" ))
        {
            newExtras.putParcelable( "org.ralvino.intent.extra.PRINTER",
                extras.getParcelable( "org.ralvino.intent.extra.PRINTER" ) );

            newExtras.putString( "org.ralvino.intent.extra.PRINTER_CATEGORY",
                extras.getString( "org.ralvino.intent.extra.PRINTER_CATEGORY" ) );

            newExtras.putBundle( "com.hpeprint.intent.extra.PRINTER_BUNDLE",
                extras.getBundle( "com.hpeprint.intent.extra.PRINTER_BUNDLE" ) );

            newExtras.putString( "org.ralvino.intent.extra.PRINTER_MODEL",
                extras.getString( "org.ralvino.intent.extra.PRINTER_MODEL" ) );

            newExtras.putString( "org.ralvino.intent.extra.PRINTER_NET_NAME",
                extras.getString( "org.ralvino.intent.extra.PRINTER_NET_NAME" ) );

            if ( extras.containsKey( "org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES" ) )
            {
                newExtras.putSerializable( "org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES",
                    extras.getSerializable( "org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES" ) );
            }

            if ( extras.containsKey( "com.hpeprint.intent.extra.PRINTER_IMAGES" ) )
            {
                newExtras.putStringArrayList( "com.hpeprint.intent.extra.PRINTER_IMAGES",
                    extras.getStringArrayList( "com.hpeprint.intent.extra.PRINTER_IMAGES" ));
            }

            if ( extras.containsKey("com.hpeprint.intent.extra.PRINTER_STATUS" ) )
            {
                newExtras.putString( "com.hpeprint.intent.extra.PRINTER_STATUS",
                        extras.getString( "com.hpeprint.intent.extra.PRINTER_STATUS" ) );
            }

            if ( extras.containsKey("org.ralvino.intent.extra.PRINTER_DOMAIN_NAME" ) )
            {
                newExtras.putString( "org.ralvino.intent.extra.PRINTER_DOMAIN_NAME",
                    extras.getString( "org.ralvino.intent.extra.PRINTER_DOMAIN_NAME" ) );
            }
        }

        return newExtras;
    }

    /**
     * Removes the attribute extra from the intent.
     * @param intent The intent to remove the extra from.
     */
    public static void removeAttributes(Intent intent)
    {
        intent.removeExtra( "org.ralvino.intent.extra.ATTRIBUTES" );
    }

    /**
     * Gets the number of incoming data pieces.
     * @param intent The input intent
     * @return The number of data pieces (inputs) the intent contains, or 1 if there is no data array
     */
    public static int getDataCount(Intent intent)
    {
        ArrayList<? extends Parcelable> dataArray = intent.getParcelableArrayListExtra( "org.ralvino.intent.extra.DATA_ARRAY");

        // A missing array counts as a single item, while an empty array gives 0.
        return (dataArray != null) ? dataArray.size() : 1;
    }

    /**
     * Gets the total number of pages for the content of one or more data items.
     * <br/><br/>
     * This returns the last total found in the list or 1 if none are found.
     * @param intent	Intent with incoming data.
     * @return Total number of pages */
    public static int getTotalPages(Intent intent)
    {
        ArrayList<? extends Parcelable> metaDataArray =
            intent.getParcelableArrayListExtra( "com.hpeprint.intent.extra.FILE_METADATA_ARRAY" );

        int totalPages = 1;
        if (metaDataArray != null)
        {
            Bundle metaData;
            // Every element must be a Bundle or the cast throws. A later element overwrites an
            // earlier total, so the last one found wins rather than a sum.
            for (Object metaDataObject : metaDataArray)
            {
                metaData = (Bundle)metaDataObject;

                if (metaData.containsKey("com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES"))
                {
                    totalPages = metaData.getInt( "com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES" );
                }
            }
        }
        return totalPages;
    }
}
