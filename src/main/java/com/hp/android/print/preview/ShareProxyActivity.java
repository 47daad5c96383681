/*
 * Receives a share intent from another app, records analytics about the caller, and converts the
 * intent through UriUtils into one that carries a list of document URIs. Shared text that parses
 * as an http resource is refused with an error dialog, and storage failures during conversion show
 * the matching storage message. If the list is empty, an error is shown and the activity finishes
 * when the dialog is dismissed. Otherwise it clears the explicit component, starts the converted
 * intent and finishes itself.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.hp.android.exceptions.SDCardSpaceNotAvailableException;
import com.hp.android.print.R;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.UriUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.android.services.analytics.AnalyticsDimensions;

import java.io.IOException;
import java.util.ArrayList;

public class ShareProxyActivity extends Activity {

    private static final String TAG = ShareProxyActivity.class.getName();

    /**
     * Starts as the incoming intent and is replaced by the normalized one; the error handlers
     * receive whichever is current at the failure.
     */
    private Intent mIntent;

    private ArrayList<Uri> mDocumentUris = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /*****************************************************************
         * Analytics
         *****************************************************************/
        String callingActivity;
        // getCallingActivity is null when the activity was not started for a result, so the event
        // then records "None".
        if (getCallingActivity() == null) {
            callingActivity = "None";
        } else {
            callingActivity = getCallingActivity().getClassName();
        }
        Log.d(TAG, "Calling app: " + callingActivity);
        Intent trackEventCalling = AnalyticsAPI.getNewAnalyticsTrackEvent(AnalyticsAPI.EventCategoryName.APP.getValue(),
                AnalyticsAPI.EventActionName.INTENTS.getValue(), callingActivity);
        startService(trackEventCalling);

        Intent trackVarSource = AnalyticsAPI.getNewAnalyticsTrackDimension(AnalyticsDimensions.SOURCE,
                AnalyticsAPI.EventLabelName.INTENT.getValue());
        startService(trackVarSource);
        /***************************************************************/
        setContentView(R.layout.share_proxy);
        mIntent = getIntent();

        try {
            // The text extra is checked first, and shared text is parsed as a URI so web links are
            // caught before normalization.
            if (mIntent.getStringExtra(Intent.EXTRA_TEXT) != null) { // Intent with text from another
                                                                     // app
                Uri uri = Uri.parse(String.valueOf(mIntent.getStringExtra(Intent.EXTRA_TEXT)));

                if (UriUtils.isHttpResource(uri)) {
                    Log.e(TAG, "ePrint doesn't support openning files directly from the cloud");
                    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    };
                    UiUtils.showSimpleErrorDialog(this, R.string.cCannotOpenFileFromApp,
                            onDismissListener);
                    // Returns before normalization; the activity stays open until the dialog is
                    // dismissed.
                    return;
                } else {
                    mIntent = UriUtils.normalizeIntent(mIntent, this);
                }
            } else {
                mIntent = UriUtils.normalizeIntent(mIntent, this);
            }
        } catch (IOException e) {
            // Returns so no URI list is read from an intent that was not normalized.
            FileUtils.showPreviewNoSdCardMessage(mIntent, this);
            return;
        } catch (SDCardSpaceNotAvailableException e) {
            FileUtils.showPreviewSdCardSpaceNotAvailable(mIntent, this);
            return;
        }


        mDocumentUris = mIntent.getExtras().getParcelableArrayList(
                "org.ralvino.intent.extra.DATA_ARRAY");

        if (mDocumentUris == null || mDocumentUris.size() == 0) {
            Log.d(TAG, "mDocumentUris is null ! Verify details using UriUtils logs.");

            Intent invalidFile = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_INVALID);
            startService(invalidFile);

            // An empty list while external storage is unmounted is reported as missing storage
            // rather than as an invalid file.
            if (!ExternalStorageStateOverseer.isExternalStorageMounted()) {
                // Passes the intent as first received, not the normalized mIntent.
                FileUtils.showPreviewNoSdCardMessage(getIntent(), this);
            } else {
                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                };
                UiUtils.showSimpleErrorDialog(this, R.string.cErrorFileInvalid,
                        onDismissListener);
            }

        } else if (mDocumentUris.size() == 1) {
            // With the component cleared, Android picks the target from the intent's action, type
            // and data rather than an explicit class.
            mIntent.setComponent(null);
            ActivityUtils.startActivity(this, mIntent);
            // Finishes right after starting the target, so this proxy does not stay in the task.
            finish();
        } else {
            /*****************************************************
             * Logs
             ******************************************************/
            Log.d(TAG, "Action:" + mIntent.getAction());
            /****************************************************/
            mIntent.setComponent(null);
            ActivityUtils.startActivity(this, mIntent);
            finish();
        }

    }

}
