/*
 * Common base for print-preview screens: it keeps the launch intent and an untouched copy of it,
 * runs an NFC helper through the activity lifecycle, and passes back presses and new intents to
 * the preview fragment. onCreate reports an activation event and, when the welcome flow asks for
 * it, starts the diagnostics-and-usage screen for a result. onActivityResult then either runs the
 * app's basic init and refreshes the preview, or finishes. redirectToShareIfNeeded swaps this
 * screen for the share-files preview when print preview is disabled. fragment is not set here, and
 * every use of it checks for null.
 */
package com.hp.android.print.preview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.nfc.ActionsProvider;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.diagnosticsandusage.DiagnosticsAndUsageActivity;
import com.hp.android.print.preview.share.ShareFilesPreviewActivity;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.welcome.WelcomeActivity;
import com.hp.android.services.analytics.AnalyticsIntents;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BasePreviewActivity extends FragmentActivity implements ActionsProvider, IntentProvider {

    /**
     * Created in onCreate and driven from onResume, onPause and onDestroy; getPendingActions
     * exposes it.
     */
    protected NfcHelper controller;

    /**
     * Finishes this activity when any dialog using this listener is dismissed.
     */
    protected final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialog) {
            finish();
        }
    };

    /**
     * Copy of the launch intent taken before anything can change launchIntent; returned by
     * getOriginalIntent.
     */
    private Intent originalIntent;
    protected Intent launchIntent;
    protected PrintPreviewFragment fragment;
    private final String tag = this.getClass().getName();
    /**
     * @return the controller
     */
    @Override
    public NfcHelper getPendingActions() {
        return controller;
    }

    /**
     * True when the application's enabled flag is false.
     */
    private boolean isUsageNotAccepted() {
        boolean accepted = EprintApplication.getEnabledFlag();
        return !accepted;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public Intent getOriginalIntent() {
        return originalIntent;
    }

    /**
     * Returns true only when print preview is disabled and the enabled flag is set; it then starts
     * the share-files preview with a copy of the launch intent and finishes, so a true result
     * means this activity is closing. Otherwise it returns false and does nothing.
     */
    protected boolean redirectToShareIfNeeded() {
        boolean result = false;
        if (DialogUtils.isPrintPreviewEnabled() == false) {
            if (isUsageNotAccepted() == false) {
                result = true;
            }
        }

        if (result) {
            // Copying leaves launchIntent unchanged while the new intent is retargeted.
            Intent shareFilesPreviewIntent = new Intent(launchIntent);
            shareFilesPreviewIntent.setClass(this, ShareFilesPreviewActivity.class);
            ActivityLauncher.startActivity(this, shareFilesPreviewIntent);
            this.finish();
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the diagnostics-and-usage result is handled; other request codes go only to super.
        if (requestCode == DiagnosticsAndUsageActivity.REQUEST_CODE) {
            // Acceptance is read from the diagnostics manager rather than from resultCode; on
            // acceptance the app runs its basic init and the preview, if present, is refreshed.
            if (EprintApplication.getDiagnosticsManager().isDataUsageAccepted()) {
                ((EprintApplication) EprintApplication.getAppContext()).runBasicInit();
                if (fragment != null) {
                    fragment.refreshPreview();
                }
            } else {
                Logger.error(tag, "Data usage is not accepted, finishing");
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the fragment shows its settings, back is handed to it instead of closing the
        // activity.
        if(fragment != null && fragment.isSettingsShowing()) {
            fragment.handleBackNavigation();
        } else {
            super.onBackPressed();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogUtils.initialize(this);

        launchIntent = getIntent();
        // keep an untouched copy of the launch intent
        originalIntent = new Intent(launchIntent);
        controller = new NfcHelper(this);

        Intent analyticsService = AnalyticsIntents.activationEvent();
        startService(analyticsService);

        // The diagnostics screen also receives the launch intent's extras; its answer arrives in
        // onActivityResult with REQUEST_CODE.
        if(WelcomeActivity.shouldShowDiagnosticsAndUsage()){
            Intent diagnosticsAndUsageIntent = new Intent(launchIntent);
            diagnosticsAndUsageIntent.setClass(this, DiagnosticsAndUsageActivity.class);
            ActivityLauncher.startActivityForResult(this, diagnosticsAndUsageIntent,
                    DiagnosticsAndUsageActivity.REQUEST_CODE);
        }
        setContentView(R.layout.activity_fragment);

    }

    @Override
    protected void onDestroy() {
        // NFC cleanup runs before super, and so does the pause step, while the resume step runs
        // after super.
        controller.nfcOnDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(tag, "::onNewIntent:");
        if (fragment != null) {
            fragment.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        controller.nfcOnPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.nfcOnResume();
    }

}
