/*
 * Decides whether the companion app is worth showing, and serves the screens that show it.
 * Availability asks the package manager twice: first for a launch intent of the link's package,
 * then for any activity that views the link's uri. Clicks become analytics events started as a
 * service, with the category picked from the screen number. Several methods are only other names
 * for the same call.
 */
package com.hp.android.print.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.hp.android.print.EprintApplication;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.ExternalAppLink;

/**
 * The companion printer app that the screens promote: whether it can be offered (installed, or
 * the store can install it), its launch intent, its store page, and the clicks on its buttons.
 */
public final class PrinterControlUtils
{
    private static final String TAG = PrinterControlUtils.class.getName();

    /** The screens the promotion buttons sit on, as the callers number them. */
    private static final int SCREEN_SETTINGS = 1;
    private static final int SCREEN_PRINTERS = 2;

    private PrinterControlUtils()
    {
    }

    /** The app can be offered: it is installed, or a store is there to install it from. */
    public static boolean isPrinterControlAvailable()
    {
        Context context = EprintApplication.getAppContext();
        ExternalAppLink link = ExternalAppLink.PRINTER_CONTROL;
        // Example: with the app not installed, getLaunchIntent gives null, and the answer then
        // rests on whether some activity, such as a store, handles ACTION_VIEW of the link's uri.
        return getLaunchIntent(context, link) != null
                || new Intent(Intent.ACTION_VIEW, link.getUri()).resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isAvailable()
    {
        return isPrinterControlAvailable();
    }

    public static boolean isPromotionEnabled()
    {
        return isPrinterControlAvailable();
    }

    /** The intent that opens the linked app, or null when it is not installed. */
    public static Intent getLaunchIntent(Context context, ExternalAppLink link)
    {
        // A link without a package name cannot be launched, so null comes back just as for an app
        // that is not installed.
        if (link == null || link.getPackageName() == null)
        {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        // The package manager gives null when no installed package by that name has a launcher
        // activity.
        return packageManager.getLaunchIntentForPackage(link.getPackageName());
    }

    public static Intent getPromotionIntent(Context context, ExternalAppLink link)
    {
        return getLaunchIntent(context, link);
    }

    public static boolean openLink(Activity activity, Uri uri)
    {
        // openStore and openUri lead here as well; the boolean is ActivityLauncher's answer.
        return ActivityLauncher.openUri(activity, uri);
    }

    public static boolean openStore(Activity activity, Uri uri)
    {
        return openLink(activity, uri);
    }

    public static boolean openUri(Activity activity, Uri uri)
    {
        return openLink(activity, uri);
    }

    /** Reports a click on a promotion button: the screen, the promoted app and the button. */
    public static void trackClick(ExternalAppLink link, int buttonStringId, int screen)
    {
        Context context = EprintApplication.getAppContext();
        // Screen 1 maps to SETTINGS, 2 to PRINTERS, and any other number, such as 0 or 3, falls
        // back to PRINTING.
        AnalyticsIntents.AnalyticsDimension category = screen == SCREEN_SETTINGS ? AnalyticsIntents.AnalyticsDimension.SETTINGS
                : screen == SCREEN_PRINTERS ? AnalyticsIntents.AnalyticsDimension.PRINTERS
                : AnalyticsIntents.AnalyticsDimension.PRINTING;
        Log.d(TAG, "Promotion click " + link + " " + screen);
        // The event's category is the dimension's label, its action the link's text (the word
        // "null" for a null link) and its label the resolved button text, so buttonStringId must
        // be a string resource id.
        context.startService(AnalyticsIntents.eventIntent(category.getLabel(), String.valueOf(link), context.getString(buttonStringId)));
    }

    public static void trackButtonClick(ExternalAppLink link, int buttonStringId, int screen)
    {
        trackClick(link, buttonStringId, screen);
    }

    public static void logEvent(ExternalAppLink link, int buttonStringId, int screen)
    {
        trackClick(link, buttonStringId, screen);
    }
}
