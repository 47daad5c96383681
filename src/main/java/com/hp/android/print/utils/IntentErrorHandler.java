package com.hp.android.print.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.hp.android.print.R;
import com.hp.android.services.analytics.AnalyticsIntents;

/**
 * What a preview screen shows when its intent cannot be used: the storage error when the content
 * could not be copied, the invalid-file error (closing the screen) when it names nothing printable.
 */
public final class IntentErrorHandler
{
    private IntentErrorHandler()
    {
    }

    public static void handleIoError(Intent intent, Activity activity)
    {
        FileUtils.showPreviewNoSdCardMessage(intent, activity);
    }

    public static void handleParseError(Intent intent, final Activity activity)
    {
        activity.startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_INVALID));
        ErrorDialogHelper.show(activity, activity.getString(R.string.cErrorFileInvalid), new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                activity.finish();
            }
        });
    }
}
