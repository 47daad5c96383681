package com.hp.android.print.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.hp.android.print.EprintApplication;

/**
 * Error messages of the screens: a dialog, or a short notice.
 */
public final class ErrorDialogHelper
{
    private ErrorDialogHelper()
    {
    }

    public static AlertDialog show(Context context, String message, DialogInterface.OnDismissListener dismissListener)
    {
        return DialogUtils.showErrorDialog(context, message, dismissListener);
    }

    public static void showMessage(Context context, CharSequence message)
    {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Promotions of other apps are hidden where the user may not add accounts or apps. */
    public static boolean shouldHidePromotion()
    {
        return EprintApplication.isAccountModificationRestricted();
    }
}
