/*
 * Groups UI helpers: dialog and toast builders, screen-size and density math, keyboard and thread
 * checks, and device-class checks. adjustScreenOrientation and isPhone share one cached flag,
 * sRequiresPortraitOrientation, read lazily from the requires_portrait_orientation boolean
 * resource, so "phone" here means "locked to portrait". The error-dialog overloads all funnel into
 * showSimpleDialog with the cOops title. The two-button overloads share one builder path. Most
 * helpers that take no Context use the application context, so they reflect app-wide resources
 * rather than a particular Activity.
 */
package com.hp.android.print.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;

import java.net.URL;

public class UiUtils {

    public static final int DIALOG_NO_CONNECTION_ERROR_ID = 3000; //"no connection error" dialog identifier

    private static final String TAG = UiUtils.class.getName();
    /**
     * A boxed Boolean so that null can mean "not yet read". It is filled by whichever of
     * adjustScreenOrientation or isPhone runs first.
     */
    private static Boolean sRequiresPortraitOrientation;
    /**
     * The share of root-view height the hidden area must exceed for isKeyboardDisplayed to report
     * a keyboard.
     */
    private static double HEIGHT_RATIO = 0.15;

    /**
     * Locks the activity to portrait orientation when the device configuration requires it
     */
    public static synchronized void adjustScreenOrientation(Activity activity) {
        // The flag is only read from this activity's resources the first time. Later calls reuse
        // the cached value even for other activities.
        Resources resources = activity.getResources();

        if (sRequiresPortraitOrientation == null) {
            sRequiresPortraitOrientation = resources.getBoolean(R.bool.requires_portrait_orientation);
        }
        // When the flag is false, the activity's orientation request is left untouched, not reset.
        if (sRequiresPortraitOrientation) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Log.d(TAG, "requires orientation is " + sRequiresPortraitOrientation);
    }

    public static ProgressDialog createWaitDialog(
        Context context,
        int titleId,
        String message,
        DialogInterface.OnDismissListener onDismissListener) {
        // Returned without being shown, so the caller decides when to call show(). Back can cancel
        // it, but touching outside does not.
        ProgressDialog pd = new ProgressDialog(context);
        pd.setTitle(titleId);
        pd.setMessage(message);
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnDismissListener(onDismissListener);
        return pd;
    }

    public static AlertDialog showSimpleErrorDialog(
        Context context,
        int messageId,
        DialogInterface.OnDismissListener listner) {
        // Every showSimpleErrorDialog overload uses the cOops title and only varies in how the
        // message and dismiss listener are supplied.
        return showSimpleDialog(context, R.string.cOops, context.getString(messageId), listner);
    }

    public static AlertDialog showSimpleErrorDialog(Context context, int messageId) {
        return showSimpleDialog(context, R.string.cOops, context.getString(messageId), null);
    }

    public static AlertDialog showSimpleErrorDialog(Context context, String message) {
        return showSimpleDialog(context, R.string.cOops, message, null);
    }

    public static AlertDialog showSimpleErrorDialog(
        Context context,
        String message,
        DialogInterface.OnDismissListener listner) {
        return showSimpleDialog(context, R.string.cOops, message, listner);
    }

    public static AlertDialog showSimpleDialog(Context context, int titleId, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setCancelable(true);

        // Created and shown here, so the caller receives a dialog that is already visible.
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showSimpleDialog(
        Context context,
        int titleId,
        String message,
        DialogInterface.OnDismissListener listener) {
        AlertDialog dialog = showSimpleDialog(context, titleId, message);
        // The listener is attached after show() but still fires on the later dismiss. A null
        // listener leaves none set.
        dialog.setOnDismissListener(listener);
        return dialog;
    }

    public static AlertDialog showTwoButtonDialog(
        Context context,
        int titleId,
        int messageId,
        int positiveLabelId,
        int negativeLabelId,
        DialogInterface.OnClickListener positiveButtonClickListener,
        DialogInterface.OnClickListener negativeButtonClickListener) {
        // Same as the full overload, with no cancel listener.
        return showTwoButtonDialog(
            context,
            titleId,
            messageId,
            positiveLabelId,
            negativeLabelId,
            positiveButtonClickListener,
            negativeButtonClickListener,
            null);
    }

    public static AlertDialog showTwoButtonDialog(
        Context context,
        int titleId,
        int messageId,
        int positiveLabelId,
        int negativeLabelId,
        DialogInterface.OnClickListener positiveButtonClickListener,
        DialogInterface.OnClickListener negativeButtonClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        // Cancelling with back or an outside touch calls onCancelListener, not the negative button
        // listener.
        builder.setOnCancelListener(onCancelListener);
        builder.setNegativeButton(negativeLabelId, negativeButtonClickListener);
        builder.setPositiveButton(positiveLabelId, positiveButtonClickListener);
        // show() both creates and displays the dialog.
        return builder.show();
    }

    public static AlertDialog showClickableTextDialog(
        Context context,
        int titleId,
        int messageId,
        View.OnClickListener clickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(titleId);

        builder.setMessage(context.getString(messageId));

        AlertDialog dialog = builder.create();

        // The dialog must be shown first, because its message TextView only exists once the view
        // hierarchy is built. Before show(), the lookup below would find no view.
        dialog.show();

        //now that the dialog is shown, we can get the text view and add a link

        //Message of the dialog is taken from this view
        TextView dialogMessage = (TextView) dialog.findViewById(android.R.id.message);

        // The whole message area is clickable, and the listener receives clicks anywhere on it.
        dialogMessage.setClickable(true);
        dialogMessage.setOnClickListener(clickListener);
        dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());

        return dialog;

    }

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);

        //Align the toast to be in the center of the screen horizontally and vertically.
        int horizontalOffset = 0;
        int verticalOffset = 0;
        // Gravity.CENTER with zero offsets puts the toast in the middle of the screen, not in the
        // default bottom position.
        toast.setGravity(Gravity.CENTER, horizontalOffset, verticalOffset);

        toast.show();
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Multiplies by the display density and truncates. For example, 10 dp at density 1.5 gives 15
     * px, and 3 dp at 1.33 gives 3.99, cut to 3.
     */
    public static int getPixelsFromDp(Context context, int dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale);
    }

    public static double getInchSize() {
        DisplayMetrics dm = EprintApplication.getAppContext().getResources().getDisplayMetrics();
        // Approximates dots per inch from the density bucket, where density 1.0 equals 160. For
        // 1080x1920 at density 3.0, that is 480, giving sides of 2.25 and 4 inches and a diagonal
        // of sqrt(5.0625 + 16), about 4.59 inches.
        double density = dm.density * 160;
        double x = Math.pow(dm.widthPixels / density, 2);
        double y = Math.pow(dm.heightPixels / density, 2);

        // Screen size in inches
        double screenInches = Math.sqrt(x + y);
        return screenInches;
    }

    /**
     * This method changes the appearance of UI elements to indicate they a disabled. The viewToChange contains the view.
     * The shouldGrayOut variable indicates whether the view should be changed or set back to normal.
     */
    public static void grayOutElement(View viewToChange, boolean shouldGrayOut) {
        //Adjust opacity of views
        if (shouldGrayOut) {
            // Drops opacity from full to 30% with no visible transition.
            AlphaAnimation alpha = new AlphaAnimation(1F, 0.3F);
            alpha.setDuration(0); // Make animation instant
            alpha.setFillEnabled(true);
            // Without fill-after, the view would snap back to full opacity as soon as the
            // zero-length animation ends.
            alpha.setFillAfter(true); // Tell it to persist after the animation ends
            viewToChange.startAnimation(alpha);
        } else {
            //We clear the animation
            viewToChange.clearAnimation();
        }
    }

    public static boolean isPhone() {
        Resources resources = EprintApplication.getAppContext().getResources();
        // Shares the cache with adjustScreenOrientation, so both always agree once either has run.
        if (sRequiresPortraitOrientation == null) {
            sRequiresPortraitOrientation = resources.getBoolean(R.bool.requires_portrait_orientation);
        }
        return sRequiresPortraitOrientation;
    }

    public static boolean isTablet() {
        return !isPhone();
    }

    /**
     * Check if width or height of the imageFromUrl image is too small to be a icon.
     *
     * @param imageFromUrl
     * @return true if the width and height are bigger-equal than 150 pixels
     */

    public static boolean isWidthOrHeightValidFromUrl(String imageFromUrl) {

        boolean icon = true;
        Bitmap bmp = null;
        try {
            // Opens a network stream on the calling thread and decodes the whole image into
            // memory.
            bmp = BitmapFactory.decodeStream(new URL(imageFromUrl).openStream());
        } catch (OutOfMemoryError e) {
            // Running out of memory counts as a large image, so the result is true.
            Log.w(TAG, "Out of memory decoding bitmap (url " + imageFromUrl + "). Considering image to be bigger than 150x150");
            return icon;
        } catch (Exception e) {
            // Any other failure leaves bmp null, which the check below turns into false.
            Log.e(TAG, "Error decoding bitmap (url ", e);
        }

        // Either side under 150 rejects the image. For example, 200x100 returns false, and exactly
        // 150x150 returns true.
        if (bmp == null || bmp.getWidth() < 150 || bmp.getHeight() < 150) {
            icon = false;
        }
        return icon;
    }


    public static boolean isOrientationPortrait() {
        Resources resources = EprintApplication.getAppContext().getResources();
        // Reads the application context's configuration, not that of any particular activity.
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Gets the height of the navigation bar. Useful in accurately positioning elements just above the navigation bar.
     *
     * @param context
     * @return navigation bar height if one exists. 0 if one does not.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();

        // getIdentifier returns 0 when the platform defines no such dimension, which leads to the
        // 0 result below.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    public static boolean isAmazonDevice() {
        // True only when the manufacturer is exactly "Amazon" and the model is "Kindle Fire" or
        // starts with "KF".
        return (Build.MANUFACTURER.equals("Amazon")) && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    /* return the width in pixels */
    public static int getScreenWidth(Context ctx) {
        WindowManager w = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // Fills the point from the default display of the given context's window manager.
        // getScreenHeight below does the same and returns the other axis.
        w.getDefaultDisplay().getSize(size);
        return size.x;
    }

    /* return the height in pixels */
    public static int getScreenHeight(Context ctx) {
        WindowManager w = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        w.getDefaultDisplay().getSize(size);
        return size.y;
    }

    public static DeviceSize getDeviceSize(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        // The smallest width in dp does not change with rotation, so the result is the same in
        // portrait and landscape.
        int screenSize = config.smallestScreenWidthDp;
        DeviceSize deviceSize;

        // The bands are: below 600 is PHONE, 600 to 719 is TABLET7, and 720 or more is TABLET10.
        // For example, 600 gives TABLET7 and 720 gives TABLET10.
        if (screenSize < 600) {
            deviceSize = DeviceSize.PHONE;
        } else if (screenSize < 720) {
            deviceSize = DeviceSize.TABLET7;
        } else {
            deviceSize = DeviceSize.TABLET10;
        }
        return deviceSize;

    }

    public static String bundleToString(Bundle bundle) {
        String bundleString = null;
        if (bundle != null) {
            Bundle copy = new Bundle();

            bundle.putAll(copy);
            bundleString = bundle.toString();
        }
        // Returns null for a null bundle. Otherwise it returns the bundle's own toString text.
        return bundleString;
    }

    /**
     * Checks if the keyboard is displayed on the screen.
     *
     * @param view any view of the root view of the layout.
     * @return True if the keyboard is visible. False if the keyboard is hidden.
     */
    public static boolean isKeyboardDisplayed(View view) {
        Rect r = new Rect();

        view.getWindowVisibleDisplayFrame(r);
        int screenHeight = view.getRootView().getHeight();

        // Treats the gap between the visible frame's bottom and the root height as the keyboard.
        // For example, with a root height of 2000 and a frame bottom of 1200, the gap is 800,
        // which exceeds 2000 × 0.15 = 300, so the result is true.
        int keypadHeight = screenHeight - r.bottom;
        Log.d(TAG, "keypadHeight = " + keypadHeight);

        return (keypadHeight > screenHeight * HEIGHT_RATIO);
    }

    public static boolean isRunningOnUiThread() {

        // myLooper() is null on a thread with no looper, and the comparison then returns false.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * The size classes returned by getDeviceSize, chosen from the smallest screen width in dp.
     */
    public enum DeviceSize {
        PHONE,
        TABLET7,
        TABLET10
    }

}
