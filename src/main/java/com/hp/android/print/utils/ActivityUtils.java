/*
 * Funnels activity launches through shared logging and flag handling. The "internal" variants
 * first pin the intent's package to this app's own package, then delegate to the matching plain
 * starter. Most starters OR FLAG_ACTIVITY_SINGLE_TOP into the flags already present, while the
 * three-argument startActivity overwrites them. Every path writes a debug trace of the intent
 * before launching it.
 */
package com.hp.android.print.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.homescreen.EprintHomePhoneActivity;
import com.hp.android.print.homescreen.EprintHomeTabletActivity;

public class ActivityUtils {


    /**
     * Returns the class of the expected home activity depending on the device type,
     * either phone or tablet.
     * @return the class of the expected home activity.
     */
    public static Class<?> getMainActivityClass() {
        return UiUtils.isPhone() ? EprintHomePhoneActivity.class : EprintHomeTabletActivity.class;
    }

    public static void startInternalActivity(Activity activity, Intent intent) {
        // Pinning the package restricts resolution to this app's components; the intent is
        // modified in place, so the caller's object keeps that package afterwards.
        intent.setPackage(EprintApplication.getAppContext().getPackageName());
        startActivity(activity, intent);
    }

    public static void startInternalActivityForResult(Activity activity, Intent intent, int requestCode) {
        intent.setPackage(EprintApplication.getAppContext().getPackageName());
        startActivityForResult(activity, intent, requestCode);
    }

    public static void startInternalActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        intent.setPackage(EprintApplication.getAppContext().getPackageName());
        startActivityForResult(fragment, intent, requestCode);
    }

    /**
     * Static synchronized, so it shares the class lock with the three-argument overload only.
     * Existing flags are kept and FLAG_ACTIVITY_SINGLE_TOP is added, so an instance already on top
     * of the task is reused rather than stacked again.
     */
    public synchronized static void startActivity(Activity activity, Intent intent) {
        logStartActivity(activity, intent, 0 , "Start activity:");
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public synchronized static void startActivity(Activity activity, Intent intent, int flags) {
        logStartActivity(activity, intent, 0, "Start activity:");
        // Unlike the other starters, this replaces every flag already on the intent and does not
        // add FLAG_ACTIVITY_SINGLE_TOP unless the caller passes it.
        intent.setFlags(flags);
        activity.startActivity(intent);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        logStartActivity(activity, intent, requestCode, "Start activity for result:");
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        logStartActivity(fragment, intent, requestCode, "Start activity for result:");
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Launching through the fragment routes the result to the fragment's onActivityResult, not
        // only to its host activity.
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds a multi-line debug message, appending only the intent fields that are set, and passes
     * it to Log.d with the caller's class name as tag.
     */
    public static void logStartActivity(Object caller, Intent intent, int requestCode, String output) {
        String tag = caller.getClass().getName();
        output += "\n    Caller: "+ tag;
        if (intent.getClass() != null) {
            output += "\n    Class: "+ intent.getClass().toString();
        }
        if (intent.getComponent() != null) {
            output += "\n    Component: "+ intent.getComponent().toString();
        }
        if (intent.getPackage() != null) {
            output += "\n    Package: "+ intent.getPackage();
        }
        if (intent.getAction() != null) {
            output += "\n    Action: "+ intent.getAction();
        }
        if (intent.getType() != null) {
            output += "\n    Type: "+ intent.getType();
        }
        // Each category gets its own line; getCategories returns null when none were added, so the
        // check avoids iterating null.
        if (intent.getCategories() != null) {
            for (String category : intent.getCategories()) {
                output += "\n    Category: "+ category;
            }
        }
        // Zero counts as no request code: plain starts, which pass 0, and a result start using
        // code 0 log no such line.
        if (requestCode != 0) {
            output += "\n    Request Code: "+ String.valueOf(requestCode);
        }
        Log.d(tag, output);
    }
}
