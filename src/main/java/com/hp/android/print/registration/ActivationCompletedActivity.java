/*
 * Shows the modal that confirms activation or a changed default email, then finishes through a
 * two-step finish. On the first finish with location disabled, it shows the location settings
 * dialog instead of closing. The next finish, either from the settings result in onActivityResult
 * or from another tap, restarts discovery, starts CloudDiscoveryService and broadcasts the
 * activation-completed action, returns RESULT_OK and closes with a fade. The Done button and the
 * optional modal background both route through finish.
 */
package com.hp.android.print.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.printer.discovery.CloudDiscoveryService;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.GeoLocationHelper;
import com.hp.android.print.utils.LocationUtils;
import com.hp.android.services.analytics.AnalyticsIntents;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that shows the modal after the activation process
 */
public class ActivationCompletedActivity extends Activity {

    /**
     * Intent extra that defaults to true; passing false makes the modal background transparent.
     */
    public static final String EXTRA_HAS_SHADOW_BACKGROUND = "HasShadowBackground";

    private TextView congratsTitle;
    private TextView congratsText;
    private ImageView congratsImage;
    /**
     * Makes the location prompt appear at most once per instance, so the second finish always
     * closes the activity even if location is still off.
     */
    private boolean locationRequested;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogUtils.initialize(this);
        setContentView(R.layout.activation_completed);

        congratsTitle = (TextView) findViewById(R.id.txt_congrats_title);
        congratsText = (TextView) findViewById(R.id.txt_congrats_text);
        congratsImage = (ImageView) findViewById(R.id.image_congrats);

        // When this preference is set, the same layout is reused for an email change: the title is
        // hidden, and the text and image are swapped.
        if (EprintApplication.getPreferences().getBoolean("IsDefaultEmailRegistered", false)) {
            congratsTitle.setVisibility(View.GONE);
            congratsText.setText(getString(R.string.cEmailChangedSuccess));
            congratsImage.setImageResource(R.drawable.ic_email_changed_settings);
        }

        setupModalBackground();

        ((TextView) findViewById(R.id.txt_btn_done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // Going through super.finish only in the else branch keeps the activity open while the
        // location dialog is shown.
        if (LocationUtils.isLocationDisabled() && !locationRequested) {
            locationRequested = true;
            startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_LOCATION_REQUEST));
            LocationUtils.showLocationSettingsDialog(this);
        } else {
            // Discovery is restarted and the cloud discovery service is notified before closing,
            // so printers can be searched again after activation.
            DiscoveryManager.getInstance().forceRestartDiscovery();

            Intent intent = new Intent("com.hpeprint.intent.action.ACTIVATION_COMPLETED");
            intent.setClass(this, CloudDiscoveryService.class);
            startService(intent);

            Intent mainAppIntent = new Intent("com.hpeprint.intent.action.ACTIVATION_COMPLETED");
            // The same action string is sent as a global broadcast so other components can react
            // to completed activation.
            sendBroadcast(mainAppIntent);
            setResult(RESULT_OK);
            super.finish();

            overridePendingTransition(android.R.anim.fade_in, R.anim.anim_activity_out);
        }
    }

    /**
     * Initializes the modal background view, which dismisses the activity on click.
     */
    private void setupModalBackground() {
        // The background view may be absent from the layout, in which case no background click or
        // transition is set up.
        FrameLayout bg = (FrameLayout) findViewById(R.id.modal_bg_ac);

        if (bg != null) {
            overridePendingTransition(android.R.anim.fade_in, R.anim.anim_activity_out);

            if (!getIntent().getBooleanExtra(EXTRA_HAS_SHADOW_BACKGROUND, true)) {
                bg.setBackgroundResource(android.R.color.transparent);
            }

            bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result code from the location settings request calls finish again; because
        // locationRequested is now true, this call completes the close.
        if (requestCode == GeoLocationHelper.LOCATION_SETTINGS_CODE) {
            finish();
        }
    }
}
