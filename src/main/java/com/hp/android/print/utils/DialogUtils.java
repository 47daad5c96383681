/*
 * Static helpers for the app's UI: they build and show alert, progress and wait dialogs, toasts
 * and clickable link text, and answer screen, orientation and keyboard questions. Every
 * AlertDialog here is built through createDialogBuilder, which applies the custom theme on
 * Lollipop and later. The show-prefixed dialog methods display the dialog at once, while the
 * create-prefixed ones return it unshown for the caller to show. The orientation helpers share one
 * cached flag, read from a boolean resource on first use. isTablet, isLandscape and the preview
 * helpers derive from that flag, while isPortrait reads the current configuration.
 */
package com.hp.android.print.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.printer.manager.CombinedPrinter;

public class DialogUtils {
    /**
     * Log tag passed to Logger by lockOrientationIfRequired and isKeyboardVisible.
     */
    private static final String TAG = DialogUtils.class.getName();
    /**
     * Cached fonts, each loaded from app assets on the first call of its getter and reused after
     * that.
     */
    private static Typeface boldTypeface = null;
    private static Typeface lightTypeface = null;
    /**
     * Tri-state cache of R.bool.requires_portrait_orientation: null means not read yet.
     * lockOrientationIfRequired and isPortraitRequired both fill and read it, so the resource is
     * read once per process.
     */
    private static Boolean requiresPortraitOrientation = null;
    public static final int DEFAULT_DURATION_MS = 3000;
    /**
     * Fraction of the root view height that the hidden part of the window must exceed before
     * isKeyboardVisible reports the keyboard as shown.
     */
    private static double keypadThreshold = 0.15;

    /**
     * Size class returned by getScreenSize, chosen from the smallest screen width in dp.
     */
    public static enum ScreenSize {
        PHONE,
        TABLET7,
        TABLET10
    }

    /**
     * Supplies the activity at click time rather than when the link is set, so a link can outlive
     * the activity that created it; a null result makes the click do nothing.
     */
    public interface ActivityProvider {
        @Nullable
        Activity getActivity();
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();

        // getIdentifier returns 0 when the platform has no such dimension, so the method then
        // returns 0 instead of failing.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static AlertDialog showErrorDialog(Context context, int messageStringId) {
        return showMessageDialog(context, R.string.cOops, context.getString(messageStringId), null);
    }

    public static AlertDialog showTwoButtonDialog(Context context, int titleStringId, int messageStringId, int positiveButtonResId, int negativeButtonResId,
                                                  DialogInterface.OnClickListener positiveButton, DialogInterface.OnClickListener negativeButton) {
        return showTwoButtonDialog(context, titleStringId, messageStringId, positiveButtonResId, negativeButtonResId, positiveButton, negativeButton, null);
    }

    /**
     * Shows the dialog right away through builder.show(); the cancel listener runs for back or
     * outside taps, not for either button.
     */
    public static AlertDialog showTwoButtonDialog(Context context, int titleStringId, int messageStringId, int positiveButtonResId, int negativeButtonResId,
                                                  DialogInterface.OnClickListener positiveButton, DialogInterface.OnClickListener negativeButton, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = createDialogBuilder(context);
        builder.setTitle(titleStringId);
        builder.setMessage(messageStringId);
        builder.setOnCancelListener(onCancelListener);
        builder.setNegativeButton(negativeButtonResId, negativeButton);
        builder.setPositiveButton(positiveButtonResId, positiveButton);
        return builder.show();
    }

    public static AlertDialog showLinkDialog(Context context, int titleStringId, int messageStringId, View.OnClickListener onClickListener){
        AlertDialog.Builder builder = createDialogBuilder(context);
        builder.setTitle(titleStringId);
        builder.setMessage(context.getString(messageStringId));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The message TextView exists only once the dialog has been shown, which is why create()
        // and show() come before this lookup.
        TextView msgTxt =  (TextView)alertDialog.findViewById(android.R.id.message);
        msgTxt.setClickable(true);
        msgTxt.setOnClickListener(onClickListener);
        // LinkMovementMethod is what lets links in the message text receive taps; the click
        // listener covers taps anywhere on the message.
        msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
        return alertDialog;
    }

    public static AlertDialog showErrorDialog(Context context, int messageStringId, DialogInterface.OnDismissListener dismissListener) {
        return showMessageDialog(context, R.string.cOops, context.getString(messageStringId), dismissListener);
    }

    public static AlertDialog showMessageDialog(Context context, int titleId, String textMessage) {
        AlertDialog.Builder builder = createDialogBuilder(context);
        builder.setTitle(titleId);
        builder.setMessage(textMessage);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * The dismiss listener is attached after the dialog is already on screen; it still fires when
     * that dialog is later dismissed.
     */
    public static AlertDialog showMessageDialog(Context context, int titleId, String textMessage, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog alertDialog = showMessageDialog(context, titleId, textMessage);
        alertDialog.setOnDismissListener(dismissListener);
        return alertDialog;
    }

    public static AlertDialog showTwoButtonDialog(Context context, int titleId, String textMessage, int positiveButtonResId, int negativeButtonResId,
                                                  DialogInterface.OnClickListener positiveButton, DialogInterface.OnClickListener negativeButton, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = createDialogBuilder(context);
        builder.setTitle(titleId);
        builder.setMessage(textMessage);
        builder.setOnCancelListener(onCancelListener);
        builder.setNegativeButton(negativeButtonResId, negativeButton);
        builder.setPositiveButton(positiveButtonResId, positiveButton);
        return builder.show();
    }

    public static AlertDialog showErrorDialog(Context context, String message) {
        return showMessageDialog(context, R.string.cOops, message, null);
    }

    public static AlertDialog showErrorDialog(Context context, String message, DialogInterface.OnDismissListener dismissListener) {
        return showMessageDialog(context, R.string.cOops, message, dismissListener);
    }

    public static AlertDialog showTwoButtonDialog(Context context, String title, CharSequence message, int positiveButtonResId, int negativeButtonResId,
                                                  DialogInterface.OnClickListener positiveButton, DialogInterface.OnClickListener negativeButton, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = createDialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setOnCancelListener(onCancelListener);
        builder.setNegativeButton(negativeButtonResId, negativeButton);
        builder.setPositiveButton(positiveButtonResId, positiveButton);
        return builder.show();
    }

    /**
     * Returns the fragment unshown; the caller must show it through a FragmentManager.
     */
    public static DialogFragment createWaitDialogFragment(@StringRes int titleId, @StringRes int messageId) {
        DialogFragment dialogFragment = WaitDialogFragment.newInstance(titleId, messageId);
        dialogFragment.setCancelable(true);
        return dialogFragment;
    }

    /**
     * Builds but does not show the dialog; showProgressDialog is the variant that shows it.
     */
    public static ProgressDialog createProgressDialog(Context context, int titleId, String messageText, DialogInterface.OnDismissListener dismissListener) {
        ProgressDialog result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = new ProgressDialog(context, R.style.custom_dialog);
        } else {
            result = new ProgressDialog(context);
        }
        result.setTitle(titleId);
        result.setMessage(messageText);
        // Back can cancel the dialog, but touches outside it do not close it.
        result.setCancelable(true);
        result.setCanceledOnTouchOutside(false);
        result.setOnDismissListener(dismissListener);
        return result;
    }

    public static Typeface getBoldTypeface() {
        if (boldTypeface == null) {
            // The application context is used so the font can be loaded without an activity.
            boldTypeface = Typeface.createFromAsset(EprintApplication.getAppContext().getAssets(), "fonts/HPSimplified_Bd.ttf");
        }

        return boldTypeface;
    }

    public static Typeface getLightTypeface() {
        if (lightTypeface == null) {
            lightTypeface = Typeface.createFromAsset(EprintApplication.getAppContext().getAssets(), "fonts/HPSimplified_Lt.ttf");
        }

        return lightTypeface;
    }

    /**
     * Returns null for a null bundle.
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) return null;

        // Merging an empty Bundle adds no keys, so the contents printed are the caller's own.
        bundle.putAll(new Bundle());
        return bundle.toString();
    }

    /**
     * Synchronized on the class, so concurrent first calls from two threads both see one cached
     * flag. The log line is written on every call, whether or not the orientation is locked.
     */
    public synchronized static void lockOrientationIfRequired(Activity activity) {
        Resources resources = activity.getResources();
        if (requiresPortraitOrientation == null) {
            requiresPortraitOrientation = resources.getBoolean(R.bool.requires_portrait_orientation);
        }
        if (requiresPortraitOrientation) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Logger.info(TAG, "requires orientation is " + requiresPortraitOrientation);
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 asks for the keyboard to be hidden unconditionally; the token must belong to a
        // window that currently holds the input.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void showToast(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, CharSequence message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        // Centres the toast on screen instead of using the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void setViewFaded(View view, boolean faded) {

        if (faded) {
            // Duration 0 with fill-after holds the end state at once, so the view is drawn at 30%
            // opacity immediately and stays that way. Only drawing is affected; the view's alpha
            // property is unchanged.
            AlphaAnimation alpha = new AlphaAnimation(1F, 0.3F); // fade to 30% opacity
            alpha.setDuration(0);
            alpha.setFillEnabled(true);
            alpha.setFillAfter(true);
            view.startAnimation(alpha);
        } else {
            // Removing the held animation brings the view back to full opacity.
            view.clearAnimation();
        }
    }

    /**
     * Apply color to the text base on the number of available print path
     */
    public static void setTextColorForPath(TextView textView, CombinedPrinter combinedPrinter) {
        // Colours are applied only when debug logging is on; otherwise the text keeps its current
        // colour. For example, 3 available print paths give green, 2 give orange, and 1 or 0 give
        // dark gray.
        if(Logger.isDebugEnabled()) {
            if (combinedPrinter.getAvailablePrintPath().size() > 2) {
                textView.setTextColor(EprintApplication.getAppContext().getResources().getColor(android.R.color.holo_green_dark));
            }
            else if (combinedPrinter.getAvailablePrintPath().size() > 1) {
                textView.setTextColor(EprintApplication.getAppContext().getResources().getColor(android.R.color.holo_orange_dark));
            }
            else {
                textView.setTextColor(EprintApplication.getAppContext().getResources().getColor(R.color.unified_font_dark_gray));
            }
        }
    }

    public static void setLinkText(@NonNull TextView textView, @NonNull String desc, @NonNull final String link, @NonNull final ActivityProvider activityProvider){
        // desc must contain '#': its first index becomes the span start, and without one indexOf
        // gives -1, which is not a valid span start. For "Read #more", start is 5 and the text
        // becomes "Read more" with length 9, so "more" (5 to 9) is the link. Every '#' is removed,
        // but only the first marks the start, and the link always runs to the end of the text.
        int start = desc.indexOf('#');
        desc = desc.replace("#","");
        int end = desc.length();

        SpannableString ss = new SpannableString(desc);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // The activity is looked up when the link is tapped; if the provider returns null
                // the tap is ignored.
                Activity activity = activityProvider.getActivity();
                if (activity != null) {
                    ActivityLauncher.openUri(activity, Uri.parse(link));
                }
            }
        };

        ss.setSpan(clickableSpan,start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(ss);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Estimates whether the soft keyboard is up from how much of the window is hidden at the
     * bottom. For example, with root height 2000 and visible bottom 1400, the hidden part is 600,
     * which is more than 2000 × 0.15 = 300, so the result is true. A 100 px navigation bar alone
     * (bottom 1900) gives false.
     */
    public static boolean isKeyboardVisible(View rootView) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int rootHeight = rootView.getRootView().getHeight();
        int keypadHeight = rootHeight - r.bottom;
        Logger.info(TAG, "keypadHeight = " + keypadHeight);
        return keypadHeight > (rootHeight * keypadThreshold);
    }

    public static int getStatusBarHeight(Activity activity){
        Rect rect= new Rect();
        Window window= activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible frame is the height taken by the status bar above the window
        // content; before the decor view is laid out, this may be 0.
        return rect.top;
    }

    public static int dpToPx(Context context, int dp) {
        // The fractional part is truncated, not rounded. At density 2.625, 16 dp gives exactly 42,
        // but 3 dp gives 7.875, which becomes 7.
        return (int) (context.getResources().getDisplayMetrics().density * dp);
    }

    public static int getDisplayWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Display.getSize reports the area available to the app, which can leave out system bars.
        display.getSize(size);
        return size.x;
    }

    public static int getDisplayHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Uses the density bucket (density × 160) as the dpi for both axes rather than the physical
     * xdpi/ydpi, so the result is an estimate. For example, at density 2.0 (320 dpi) with
     * 1080×1920 pixels: 3.375² + 6² = 47.39, and its square root is about 6.88 inches.
     */
    public static double getScreenDiagonalInches() {
        DisplayMetrics dm = EprintApplication.getAppContext().getResources().getDisplayMetrics();
        // (dpi) = 160 * (pixels) / (density independent pixels)
        double x_dpi = dm.density * 160;
        double y_dpi = x_dpi;
        double x = Math.pow(dm.widthPixels/x_dpi,2);
        double y = Math.pow(dm.heightPixels/y_dpi,2);
        return Math.sqrt(x+y);
    }

    public static ScreenSize getScreenSize(Activity activity) {
        // smallestScreenWidthDp does not change with rotation, so the class stays the same in both
        // orientations. For example, 599 gives PHONE, 600 gives TABLET7 and 720 gives TABLET10.
        int screenDpi = activity.getResources().getConfiguration().smallestScreenWidthDp;
        ScreenSize result;
        if (screenDpi <600) {
            result =ScreenSize.PHONE;
        }
        else if(screenDpi <720) {
            result =ScreenSize.TABLET7;
        }
        else {
            result =ScreenSize.TABLET10;
        }

        return result;
    }

    /**
     * Every AlertDialog in this class is built here; on Lollipop and later it gets the
     * custom_dialog theme, and older platforms get the default theme.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context) {
        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, R.style.custom_dialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        return builder;
    }

    /**
     * Builds, without showing it, the error dialog with the given message.
     */
    public static AlertDialog createMessageDialog(Context context, int messageStringId) {
        AlertDialog.Builder builder = createDialogBuilder(context);
        builder.setTitle(R.string.cOops);
        builder.setMessage(messageStringId);
        builder.setCancelable(true);
        // The dialog can be cancelled with back, and it has no buttons; the caller shows it.
        return builder.create();
    }

    /**
     * Builds, without showing it, a dialog with a positive and a negative button.
     */
    public static AlertDialog createChoiceDialog(Context context, int titleStringId, int messageStringId, int positiveButtonResId, int negativeButtonResId,
                                                 DialogInterface.OnClickListener positiveButton, DialogInterface.OnClickListener negativeButton) {
        AlertDialog.Builder builder = createDialogBuilder(context);
        builder.setTitle(titleStringId);
        builder.setMessage(messageStringId);
        builder.setNegativeButton(negativeButtonResId, negativeButton);
        builder.setPositiveButton(positiveButtonResId, positiveButton);
        // The caller must show the returned dialog.
        return builder.create();
    }

    /**
     * Shows a dialog titled titleId holding one option labelled optionId; a tap on the option
     * calls the listener, which dismisses the dialog itself.
     */
    public static AlertDialog showOptionsDialog(Activity activity, int titleId, int optionId, View.OnClickListener listener) {
        // The button, built in code, is the dialog's whole content view. The builder adds no
        // buttons of its own, so the only ways out are the listener or cancelling.
        android.widget.Button option = new android.widget.Button(activity);
        option.setText(optionId);
        option.setOnClickListener(listener);
        AlertDialog.Builder builder = createDialogBuilder(activity);
        builder.setTitle(titleId);
        builder.setView(option);
        return builder.show();
    }

    /**
     * Email accounts are added inside the app on every device.
     */
    public static boolean isAddAccountSupported() {
        return true;
    }

    /**
     * Based on the portrait-required resource flag, not on the current rotation; isPortrait reads
     * the actual configuration.
     */
    public static boolean isLandscape() {
        return !isPortraitRequired();
    }

    public static boolean isPortraitRequired() {
        Resources resources = EprintApplication.getAppContext().getResources();
        // Reads and fills the same cache as lockOrientationIfRequired, through the application
        // context, so no activity is needed.
        if (requiresPortraitOrientation == null) {
            requiresPortraitOrientation = resources.getBoolean(R.bool.requires_portrait_orientation);
        }
        return requiresPortraitOrientation;
    }

    /**
     * Determining whether we are being run on a Kindle Fire device.
     */
    public static boolean isKindleFire() {
        // The manufacturer must match exactly, including case; the model may be exactly "Kindle
        // Fire" or any name starting with "KF".
        return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")));
    }

    /**
     * Check to see if we are on the main UI thread
     * @return true if the current thread is the UI thread
     */
    public static boolean isMainThread(){
        // A thread without a Looper gets null from myLooper, so it counts as not main.
        return android.os.Looper.getMainLooper().equals(Looper.myLooper());
    }

    public static boolean isPortrait(){
        Resources resources = EprintApplication.getAppContext().getResources();
        // Square or undefined orientations also count as not portrait.
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Locks the screen to portrait where the device requires it (phones); other devices keep
     * following the sensor.
     */
    public static void initialize(Activity activity) {
        if (isPortraitRequired()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The tablet answer comes from the resource flag alone: any device not required to stay in
     * portrait counts as a tablet.
     */
    public static boolean isTablet() {
        return !isPortraitRequired();
    }

    /**
     * The application records its first launch when it starts; until then the installation is not
     * complete.
     */
    public static boolean isInstallationComplete() {
        // Only the presence of the key in the "LaunchInfo" preferences is checked, not its value.
        return EprintApplication.getAppContext().getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE).contains("WasLaunched");
    }

    /**
     * Tablets in landscape centre their content, leaving an offset on each side.
     */
    public static boolean shouldAddSideOffset() {
        // The tablet test uses the resource flag, while the orientation test uses the live
        // configuration.
        return isTablet() && !isPortrait();
    }

    /**
     * The side offset of a tablet in landscape: the part of the width beyond the height, split
     * between both sides.
     */
    public static int getSideOffset(Activity activity) {
        // For example, 1920×1200 gives 360 on each side. When width is at most height the
        // difference is negative or zero, so the offset is clamped to 0.
        int offset = (getDisplayWidth(activity) - getDisplayHeight(activity)) / 2;
        return Math.max(offset, 0);
    }

    public static void setPrinterName(TextView textView, CombinedPrinter printer) {
        textView.setText(printer.getModel());
        // Also colours the name by print path count, which applies only when debug logging is on.
        setTextColorForPath(textView, printer);
    }

    public static int getSideMenuWidth(Context context) {
        // getDimension returns pixels as a float; the cast drops any fraction.
        return (int) context.getResources().getDimension(R.dimen.main_menu_fragment_width);
    }

    /** In landscape the preview shows a strip of page thumbnails. */
    public static boolean hasThumbnailLayout() {
        // True for any orientation other than portrait, including square.
        return !isPortrait();
    }

    /**
     * True while the pager still waits for the layout pass that gives it its height; the preview's
     * layout listener stops listening once it has had that pass.
     */
    public static boolean isPagerAwaitingLayout(android.support.v4.view.ViewPager pager) {
        // A null pager or a pager without an adapter counts as not waiting.
        return pager != null && pager.getAdapter() != null && pager.getHeight() == 0;
    }

    /** A message dialog, made but not shown, with a title and OK. */
    public static AlertDialog createInfoDialog(Context context, int titleId, String message, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = createDialogBuilder(context);
        builder.setTitle(titleId);
        builder.setMessage(message);
        // A null listener on OK still dismisses the dialog. The dismiss listener set below fires
        // for OK, back or any other dismissal.
        builder.setPositiveButton(R.string.cOK, null);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    /** An error message dialog, made but not shown. */
    public static AlertDialog createDismissibleDialog(Context context, int messageId, DialogInterface.OnDismissListener dismissListener) {
        // Resolves the string first, then builds the same unshown dialog as createInfoDialog under
        // the cOops title.
        return createInfoDialog(context, R.string.cOops, context.getString(messageId), dismissListener);
    }

    public static ProgressDialog showProgressDialog(Context context, int titleId, String message, DialogInterface.OnDismissListener dismissListener) {
        ProgressDialog dialog = createProgressDialog(context, titleId, message, dismissListener);
        dialog.show();
        return dialog;
    }

    /** An HP-made tablet. */
    public static boolean isHpTablet() {
        // The manufacturer is compared ignoring case, and the tablet test is the resource flag
        // used by isTablet.
        return "HP".equalsIgnoreCase(Build.MANUFACTURER) && isTablet();
    }

    /** Phones open a print preview screen; tablets show previews beside the main screen instead. */
    public static boolean isPrintPreviewEnabled() {
        // Decided by the portrait-required resource flag, not by screen size or the current
        // orientation.
        return !isTablet();
    }

    /** An error dialog, made but not shown. */
    public static AlertDialog createErrorDialog(Context context, int messageId) {
        // Same as createDismissibleDialog but without a dismiss listener.
        return createInfoDialog(context, R.string.cOops, context.getString(messageId), null);
    }
}
