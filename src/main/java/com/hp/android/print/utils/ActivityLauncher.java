/*
 * Starts activities for the screens through methods that never throw ActivityNotFoundException:
 * each start is tried, and a missing target is logged and returned as false, so callers branch on
 * the boolean. Plain starts go through launch(Context, Intent), and result starts go through
 * launch with a request code on an activity or either kind of fragment; the other methods are
 * other names for these. The home screen class is picked through DialogUtils.
 */
package com.hp.android.print.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hp.android.print.homescreen.EprintHomePhoneActivity;
import com.hp.android.print.homescreen.EprintHomeTabletActivity;

/**
 * Starts the app's screens: plain starts, starts for a result from an activity or a fragment,
 * links opened in a browser. A start that no installed activity answers is logged, not thrown.
 */
public final class ActivityLauncher
{
    /**
     * Log tag: the full class name.
     */
    private static final String TAG = ActivityLauncher.class.getName();

    private ActivityLauncher()
    {
    }

    public static boolean launch(Context context, Intent intent)
    {
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, so a service or application context gets it added; an activity
        // starts within its own task.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try
        {
            // True only means startActivity returned; the started activity may still fail later.
            context.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(TAG, "No activity for " + intent, e);
            return false;
        }
    }

    public static boolean launch(Activity activity, Intent intent, int requestCode)
    {
        try
        {
            // The result comes back to this activity's onActivityResult with this requestCode.
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(TAG, "No activity for " + intent, e);
            return false;
        }
    }

    public static boolean launch(android.support.v4.app.Fragment fragment, Intent intent)
    {
        // A plain start through the fragment's activity; being an Activity, it gets no NEW_TASK
        // flag.
        return launch(fragment.getActivity(), intent);
    }

    public static boolean launch(android.support.v4.app.Fragment fragment, Intent intent, int requestCode)
    {
        try
        {
            // Started through the fragment, so the result reaches the fragment's onActivityResult.
            fragment.startActivityForResult(intent, requestCode);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(TAG, "No activity for " + intent, e);
            return false;
        }
    }

    public static boolean launch(android.app.Fragment fragment, Intent intent)
    {
        // The same plain start as the support fragment version, for platform fragments.
        return launch(fragment.getActivity(), intent);
    }

    public static boolean launch(android.app.Fragment fragment, Intent intent, int requestCode)
    {
        try
        {
            fragment.startActivityForResult(intent, requestCode);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(TAG, "No activity for " + intent, e);
            return false;
        }
    }

    public static boolean launchWithFlags(Context context, Intent intent, int flags)
    {
        // addFlags adds to the flags the intent already has; launchHome replaces them instead.
        intent.addFlags(flags);
        return launch(context, intent);
    }

    // the same starts under the other names the screens call them by

    public static boolean launchForResult(Activity activity, Intent intent, int requestCode)
    {
        // Every alias below passes its arguments on unchanged, so it behaves exactly like the
        // launch overload with the same parameter types.
        return launch(activity, intent, requestCode);
    }

    public static boolean launchForResult(android.support.v4.app.Fragment fragment, Intent intent, int requestCode)
    {
        return launch(fragment, intent, requestCode);
    }

    public static boolean launchForResult(android.app.Fragment fragment, Intent intent, int requestCode)
    {
        return launch(fragment, intent, requestCode);
    }

    public static boolean startForResult(Activity activity, Intent intent, int requestCode)
    {
        return launch(activity, intent, requestCode);
    }

    public static boolean startForResult(android.support.v4.app.Fragment fragment, Intent intent, int requestCode)
    {
        return launch(fragment, intent, requestCode);
    }

    public static boolean startForResult(android.app.Fragment fragment, Intent intent, int requestCode)
    {
        return launch(fragment, intent, requestCode);
    }

    public static boolean startActivityForResult(Activity activity, Intent intent, int requestCode)
    {
        return launch(activity, intent, requestCode);
    }

    public static boolean startActivityForResult(android.support.v4.app.Fragment fragment, Intent intent, int requestCode)
    {
        return launch(fragment, intent, requestCode);
    }

    public static boolean startActivityForResult(android.app.Fragment fragment, Intent intent, int requestCode)
    {
        return launch(fragment, intent, requestCode);
    }

    public static boolean launchActivityForResult(Activity activity, Intent intent, int requestCode)
    {
        return launch(activity, intent, requestCode);
    }

    public static boolean start(Context context, Intent intent)
    {
        return launch(context, intent);
    }

    public static boolean launchActivity(Context context, Intent intent)
    {
        return launch(context, intent);
    }

    public static boolean startActivity(Context context, Intent intent)
    {
        return launch(context, intent);
    }

    public static boolean startActivity(Activity activity, Intent intent, int requestCode)
    {
        return launch(activity, intent, requestCode);
    }

    public static boolean startActivity(android.support.v4.app.Fragment fragment, Intent intent)
    {
        return launch(fragment, intent);
    }

    public static boolean safeStartActivity(Context context, Intent intent)
    {
        return launch(context, intent);
    }

    public static boolean launchPrint(Context context, Intent intent)
    {
        return launch(context, intent);
    }

    public static boolean startPrint(Context context, Intent intent)
    {
        return launch(context, intent);
    }

    public static boolean forwardPrint(Context context, Intent intent)
    {
        return launch(context, intent);
    }

    public static boolean openUri(Context context, Uri uri)
    {
        // ACTION_VIEW lets the system choose the app for the uri, such as a browser for an http
        // link; with no app for it the call returns false.
        return launch(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    public static boolean openUrl(Context context, Uri uri)
    {
        return openUri(context, uri);
    }

    /** The home screen of this device: the phone one, or the tablet one. */
    public static Class<? extends Activity> getHomeActivityClass()
    {
        // Phone home when DialogUtils.isPortraitRequired() is true, tablet home otherwise; the
        // test runs again on every call.
        return DialogUtils.isPortraitRequired() ? EprintHomePhoneActivity.class : EprintHomeTabletActivity.class;
    }

    public static Class<? extends Activity> getHomeActivity()
    {
        return getHomeActivityClass();
    }

    /** Starts the home screen the intent names, with the given flags. */
    public static boolean launchHome(Context context, Intent intent, int flags)
    {
        // setFlags replaces every flag the intent had, so pass all the flags needed; for a
        // non-activity context, launch then still adds NEW_TASK.
        intent.setFlags(flags);
        return launch(context, intent);
    }
}
