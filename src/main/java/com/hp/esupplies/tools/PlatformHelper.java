/*
 * Wraps Android API-level differences so callers get one behaviour across old and new releases.
 * Most methods test Build.VERSION.SDK_INT and either call the newer API or fall back to an older
 * one or a fixed default. The methods share no state apart from the 600 dp threshold. A null
 * activity, view or context gives a no-op or a default everywhere except isTabletLayout.
 * requestActionBar must run before the activity sets its content, and setupSearchView adds its
 * view to the given parent before returning it.
 */
package com.hp.esupplies.tools;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * Platform-specific helpers.
 * 
 */
@SuppressLint("NewApi")
public class PlatformHelper
{
    /**
     * Smallest-width threshold in dp: isTabletLayout treats a screen whose shorter side is at
     * least 600 dp as a tablet, so 600 qualifies and 599 does not.
     */
    public static final int kSMALLEST_DEVICES_WIDTH = 600;


    /**
     * Returns milliseconds of uptime since boot, not counting deep sleep, so it suits measuring
     * intervals but is not wall-clock time and cannot be compared across reboots.
     */
    public static long currentTime ()
    {
        return (SystemClock.uptimeMillis());
    }

    public static void applyBackground(View aView, Drawable aDrawable)
    {
        if (aView != null)
        {
            // setBackground exists only from API 16, so older releases need the deprecated
            // setBackgroundDrawable, which does the same job; a null view is silently ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                aView.setBackground(aDrawable);
            }
            else
            {
                aView.setBackgroundDrawable(aDrawable);
            }
        }
    }

    public static boolean requestActionBar (Activity aParentActivity)
    {
        Window lWindow = null;
        boolean isActionBarSupported = false;
        if (aParentActivity != null)
        {
            lWindow = aParentActivity.getWindow();
        }
        // Window.requestFeature must be called before the content view is set, or the framework
        // throws; below API 11 there is no action bar, so false is returned.
        if (lWindow != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            isActionBarSupported = lWindow.requestFeature(Window.FEATURE_ACTION_BAR);
            if (isActionBarSupported)
            {
                ActionBar theActionBar = aParentActivity.getActionBar();
                if (theActionBar != null)
                {
                    // The mask selects only DISPLAY_SHOW_TITLE and the value 0 clears it, so the
                    // title is hidden while the other display options stay as they were.
                    theActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
                }
            }
        }
        return (isActionBarSupported);
    }

    public static boolean isActionBarSupported (Activity aParentActivity)
    {
        Window lWindow = null;
        boolean isSupported = false;
        if (aParentActivity != null)
        {
            lWindow = aParentActivity.getWindow();
        }
        if (lWindow != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Reports whether the action bar feature is active on this window, for example after
            // requestActionBar succeeded for the same activity.
            isSupported = lWindow.hasFeature(Window.FEATURE_ACTION_BAR);
        }
        return (isSupported);
    }
    
    public static boolean isTabletLayout(Context aContext) {
        boolean theResult = false;
        // smallestScreenWidthDp appeared in API 13, so on earlier releases this answers false
        // whatever the screen size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Configuration theConfig = aContext.getResources().getConfiguration();
            theResult = (theConfig.smallestScreenWidthDp >= kSMALLEST_DEVICES_WIDTH);
        }
        return(theResult);
    }

    public static boolean hasBackCamera(Context context) {
        // A null context, or a device without the camera feature, counts as having no back camera.
        if(context == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return false;
        } else {

            boolean result = true;
            // Below API 9 the facing of each camera cannot be enumerated, so having any camera is
            // taken to mean having a back one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                int count = Camera.getNumberOfCameras();
                boolean granted = false;
                // The loop stops at the first back-facing camera; with zero cameras the result
                // stays false.
                for (int i = 0; i < count && !granted; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        granted = true;
                    }
                }
                result = granted;
            }

            return result;
        }
      }

    /** Get minimum device screen size in dp.
     * 
     * @param aContext  Some context to access display metrics or resources.
     * @return Returns minimum screen size in dp.
     */
    public static int getMinimumScreenDp (Context aContext)
    {
        int theFormerSize = 0;
        if (aContext != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  // 3.0+
        {
            Configuration theConfiguration = aContext.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)  // 3.2+
            {
                theFormerSize = theConfiguration.smallestScreenWidthDp;
            }
            else  // up to 3.1
            {
                // API 11 and 12 lack smallestScreenWidthDp, so the shorter of the current width
                // and height in dp is used instead, e.g. 1280x800 dp gives 800.
                theFormerSize = Math.min(theConfiguration.screenHeightDp, theConfiguration.screenWidthDp);
            }
        }
        else if (aContext != null)  // before 3.0
        {
            DisplayMetrics theMetrics = new DisplayMetrics();
            WindowManager theManager = (WindowManager)aContext.getSystemService(Context.WINDOW_SERVICE);
            theManager.getDefaultDisplay().getMetrics(theMetrics);
            // Display metrics are in pixels, so dividing by density converts to dp: min(480, 800)
            // = 480 px at density 1.5 gives 320 dp. A zero density or a null context leaves the
            // result at 0.
            int theMinSize = Math.min(theMetrics.widthPixels, theMetrics.heightPixels);
            if (theMetrics.density != 0)
            {
                float theDpSize = theMinSize / theMetrics.density;
                theFormerSize = (int)theDpSize;
            }
        }
        return(theFormerSize);
    }

    public static ViewGroup setupSearchView (Activity anActivity, ViewGroup aParentView)
    {
        // Stays null when either argument is null or the release is below API 11. SearchView is a
        // LinearLayout, so it can be returned as a ViewGroup.
        SearchView theSearchView = null;
        if (anActivity != null && aParentView != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  // 3.0+
            {
                theSearchView = new SearchView(anActivity);
                ViewGroup.LayoutParams theParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                theSearchView.setLayoutParams(theParams);
                SearchManager theManager = (SearchManager)anActivity.getSystemService(Context.SEARCH_SERVICE);
                theSearchView.setSearchableInfo(theManager.getSearchableInfo(anActivity.getComponentName()));
                theSearchView.setFocusable(false);
                theSearchView.setIconifiedByDefault(false);
                // Text colours are changed before the view is attached, so the first draw already
                // shows white text.
                walkSearchViewSubviews(theSearchView);
                aParentView.addView(theSearchView);
            }
        }
        return(theSearchView);
    }
    
    /**
     * Recursively sets every text view below the given view to white text, walking each
     * ViewGroup's children from the highest index down.
     */
    private static void walkSearchViewSubviews (View aView)
    {
        if (aView instanceof ViewGroup)
        {
            ViewGroup theViewGroup = (ViewGroup)aView;
            for (int i = theViewGroup.getChildCount(); i >= 0; i--)
            {
                walkSearchViewSubviews(theViewGroup.getChildAt(i));
            }
        }
        else if (aView instanceof EditText)
        {
            ((EditText)aView).setTextColor(Color.WHITE);
        }
        else if (aView instanceof TextView)
        {
            ((TextView)aView).setTextColor(Color.WHITE);
        }
    }
}
