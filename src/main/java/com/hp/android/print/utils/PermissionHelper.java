/*
 * Wraps the runtime permission flow for an activity. requestPermission does nothing when the
 * permission is held. Otherwise it shows the settings dialog for a permission marked permanently
 * denied, the rationale dialog when the platform asks for one, or the system request. The activity
 * passes each result to onRequestPermissionsResult, which marks a denial as permanent in
 * preferences under the permission's name when no rationale would be shown, then sends an
 * analytics page and tells the listener. checkPermission clears that mark once the permission is
 * granted.
 */
package com.hp.android.print.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.PageChangeListener;
import com.hp.android.services.analytics.AnalyticsIntents;

public class PermissionHelper
{

    /**
     * Used here as the tag of the dialog fragments shown by requestPermission.
     */
    public static final String PREFS_NAME = "PERMISSION_PREFS";
    public static final String PREF_GRANTED_KEY = "PERMISSION_GRANTED";


    //permission request codes
    public static final int REQUEST_FILES = 6;
    /**
     * Request codes for files and photos come in pairs; onRequestPermissionsResult treats both
     * codes of a pair alike.
     */
    public static final int REQUEST_PHOTOS = 7;
    public static final int REQUEST_FILES_2 = 8;
    public static final int REQUEST_PHOTOS_2 = 9;
    public static final int REQUEST_LOCATION = 10;
    public static final int REQUEST_ACCOUNTS = 11;

    private Activity activity;
    private SharedPreferences prefs;

    public PermissionHelper(Activity activity)
    {
        this.activity = activity;
        prefs = EprintApplication.getPreferences();
    }

    /**
     * Returns true for READ_EXTERNAL_STORAGE below API 16 without asking the platform, since that
     * permission first appears in API 16. Otherwise it asks ContextCompat, and on a grant resets
     * the stored permanent-denial flag to false.
     */
    public static boolean checkPermission(String permission)
    {
        boolean ret = true;
        Context context = EprintApplication.getAppContext();
        if (!(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN))
        {
            ret = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            if (ret)
            {
                EprintApplication.getPreferences().edit().putBoolean(permission, false).apply();
            }
        }
        return ret;
    }

    public void onRequestPermissionsResult(int requestCode, String permission, int res, PageChangeListener listener)
    {
        // Only PERMISSION_DENIED counts as failure; any other result value is reported as granted.
        boolean fail = res == PackageManager.PERMISSION_DENIED;
        //a denial without a rationale to show is remembered as a permanent denial
        if (fail)
        {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {
                prefs.edit().putBoolean(permission, true).apply();
            }
        }

        AnalyticsIntents.PageUrl pageUrl = null;
        // Request codes outside the known set send no analytics page, but the listener below is
        // still called.
        switch (requestCode)
        {
            case REQUEST_FILES:
            case REQUEST_FILES_2:
                if (fail)
                {
                    pageUrl = AnalyticsIntents.PageUrl.URL_FILES_PERMISSION_DENIED;
                }
                else
                {
                    pageUrl = AnalyticsIntents.PageUrl.URL_FILES_PERMISSION_GRANTED;
                }
                break;
            case REQUEST_PHOTOS:
            case REQUEST_PHOTOS_2:
                if (fail)
                {
                    pageUrl = AnalyticsIntents.PageUrl.URL_PHOTOS_PERMISSION_DENIED;
                }
                else
                {
                    pageUrl = AnalyticsIntents.PageUrl.URL_PHOTOS_PERMISSION_GRANTED;
                }
                break;
            case REQUEST_LOCATION:
                if (fail)
                {
                    pageUrl = AnalyticsIntents.PageUrl.URL_LOCATION_PERMISSION_DENIED;
                }
                else
                {
                    pageUrl = AnalyticsIntents.PageUrl.URL_LOCATION_PERMISSION_GRANTED;
                }
                break;
            case REQUEST_ACCOUNTS:
                if (fail)
                {
                    pageUrl = AnalyticsIntents.PageUrl.URL_ACCOUNTS_PERMISSION_DENIED;
                }
                else
                {
                    pageUrl = AnalyticsIntents.PageUrl.URL_ACCOUNTS_PERMISSION_GRANTED;
                }
                break;
        }

        if (pageUrl != null)
        {
            Intent in = AnalyticsIntents.pageIntent(pageUrl);
            activity.startService(in);
        }

        //let the listener know if it passed or failed
        if (!fail)
        {
            listener.onPermissionResult(requestCode, true);
        }
        else
        {
            listener.onPermissionResult(requestCode, false);
        }
    }

    /**
     * Does nothing, and calls no listener, when the permission is already held.
     */
    public void requestPermission(String permission, @StringRes int explanationResId, int requestCode)
    {
        if (!checkPermission(permission))
        {
            if (isPermanentlyDenied(permission))
            {
                PermissionSettingsDialog frag =
                        PermissionSettingsDialog.newInstance(explanationResId);
                frag.show(activity.getFragmentManager(), PREFS_NAME);
            }
            else
            {
                boolean shouldShowEducationUi = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                if (shouldShowEducationUi)
                {
                    PermissionRationaleDialog frag =
                            PermissionRationaleDialog.newInstance(permission, requestCode, explanationResId);
                    frag.show(activity.getFragmentManager(), PREFS_NAME);
                }
                else
                {
                    ActivityCompat.requestPermissions(activity, new String[]
                            {permission}, requestCode);
                }
            }
        }
    }

    public boolean isPermanentlyDenied(String permission)
    {
        //if saved value is true AND we don't have permission, then it's permanently denied
        return prefs.getBoolean(permission, false) && !checkPermission(permission);
    }
}
