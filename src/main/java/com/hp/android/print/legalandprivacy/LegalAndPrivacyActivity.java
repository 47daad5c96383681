/*
 * Shows the legal-and-privacy screen: link labels that open web pages, the app's version name, and
 * a collapsible block of third-party license text read from the app's assets. onCreate inflates
 * the layout and wires the link views to onClick. It also wires the arrow and its label to one
 * shared toggle listener, then calls loadLicenses, which assigns licensesView, and
 * showVersionName. The toggle listener and updateToggleIcon read licensesView, so they depend on
 * loadLicenses having run in onCreate. The Done button and the modal background both close the
 * screen.
 */
package com.hp.android.print.legalandprivacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * <pre>
 * This class represents Legal and privacy screen.
 * </pre>
 */
public class LegalAndPrivacyActivity extends Activity implements View.OnClickListener {

    /**
     * Asset name for the license text; also used as the log tag for both load failures and
     * version-lookup failures.
     */
    private static final String LICENSES_FILE_NAME = "licenses.txt";

    private static final String PRIVACY_URL = "www.vendor.example/go/privacy";

    /**
     * Set only by loadLicenses; it starts hidden (GONE) and is then flipped by the toggle
     * listener.
     */
    private TextView licensesView;
    private ImageView arrowImage;

    /**
     * Shared by the arrow image and its label, so tapping either one expands or collapses the
     * license text.
     */
    private final View.OnClickListener toggleClickListener = new View.OnClickListener() {
        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            boolean hasLicensesVisible = licensesView.getVisibility() == View.VISIBLE;

            // Only VISIBLE counts as shown, so any other state, GONE or INVISIBLE, switches the
            // view to VISIBLE.
            if (hasLicensesVisible == false) {
                licensesView.setVisibility(View.VISIBLE);
            } else {
                licensesView.setVisibility(View.GONE);
            }
            // Runs after the visibility change so the arrow reflects the new state: up when
            // expanded, down when collapsed.
            updateToggleIcon();
        }
    };

    /**
     * Reads the whole asset line by line into one string, then hands it to the license view and
     * hides that view.
     */
    private void loadLicenses() {
        Resources resources = EprintApplication.getAppContext().getResources();
        AssetManager assetManager = resources.getAssets();
        StringBuilder builder = new StringBuilder();

        try {
            // Read a file from assets
            InputStream inputStream = assetManager.open(LICENSES_FILE_NAME, AssetManager.ACCESS_UNKNOWN);

            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader bufferReader = new BufferedReader(inputReader);
            String line;

            while ((line = bufferReader.readLine()) != null) {
                // Each line is preceded by a newline, which restores the line breaks readLine
                // strips and makes the text start with a blank line; e.g. lines "A" and "B" give
                // "\nA\nB".
                builder.append("\n" + line);
            }

            // Close the streams
            inputStream.close();
            inputReader.close();
            bufferReader.close();
        } catch (IOException exception) {
            // A failed open or read is only logged; the view still gets whatever text was read so
            // far, which is empty if the open itself failed.
            Logger.warning(LICENSES_FILE_NAME, "Not loaded " + exception.getMessage());
        }

        // Needs setContentView to have run first; assigning the field here is what the toggle
        // listener relies on.
        licensesView = (TextView) findViewById(R.id.legal_and_privacy_third_party_licenses);
        licensesView.setText(builder.toString());
        licensesView.setVisibility(View.GONE);
    }

    private void showVersionName() {
        try {
            String pkgName = getPackageName();
            // Flags 0 asks for basic package info, which already includes versionName.
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(pkgName, 0);
            TextView tv = (TextView) findViewById(R.id.tv_app_versino);
            // The version label is optional in the layout; without it, nothing is shown.
            if (tv != null) {
                tv.setText(pkgInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warning(LICENSES_FILE_NAME, e.getMessage());
        }
    }

    /**
     * isShown is also false when an ancestor is hidden, not only when the license view itself is
     * GONE.
     */
    private void updateToggleIcon() {
        if (licensesView.isShown()) {
            arrowImage.setImageResource(R.drawable.ic_arrow_up);
        } else {
            arrowImage.setImageResource(R.drawable.ic_arrow_down);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to this screen's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.legal_and_privacy_lbl_link_hp_privacy_statement:
            // Both privacy links open the same page; the scheme is prepended because the constant
            // holds none.
            case R.id.legal_privacy_hp_link:
                Uri privacyPolicyUri = Uri.parse("http://" + PRIVACY_URL);
                ActivityLauncher.openUri(this, privacyPolicyUri);
                break;
            case R.id.legal_end_user_link:
                // This resource is parsed as given, so it must already hold a full URI.
                Uri endUserUri = Uri.parse(getString(R.string.cEndUserLink));
                ActivityLauncher.openUri(this, endUserUri);

                break;
            case R.id.legal_hp_site:
                String mobileApp = getString(R.string.cLegalPrivacyMobileapps);
                String hpUri = "http://" + mobileApp;
                Uri mobileAppUri = Uri.parse(hpUri);
                ActivityLauncher.openUri(this, mobileAppUri);
                break;
            default:
                break;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogUtils.initialize(this);

        // Reports this page view to analytics through a started service before the layout is
        // shown.
        Intent analyticsService = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_SETTINGS_LEGAL_AND_PRIVACY);
        startService(analyticsService);

        // Must come before every findViewById call below.
        setContentView(R.layout.legal_and_privacy);

        TextView privacyView = (TextView) findViewById(R.id.legal_and_privacy_lbl_link_hp_privacy_statement);
        privacyView.setOnClickListener(this);

        TextView hpSiteView = (TextView) findViewById(R.id.legal_hp_site);
        hpSiteView.setMovementMethod(LinkMovementMethod.getInstance());
        // ORs in the underline flag so the view keeps its other paint flags while being drawn like
        // a link.
        hpSiteView.setPaintFlags(hpSiteView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        hpSiteView.setOnClickListener(this);

        TextView privacyHpLinkView = (TextView) findViewById(R.id.legal_privacy_hp_link);
        privacyHpLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyHpLinkView.setPaintFlags(hpSiteView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyHpLinkView.setOnClickListener(this);

        TextView endUserLinkView = (TextView) findViewById(R.id.legal_end_user_link);
        endUserLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        endUserLinkView.setPaintFlags(hpSiteView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        endUserLinkView.setOnClickListener(this);

        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyView.setPaintFlags(privacyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        arrowImage = (ImageView) findViewById(R.id.legal_and_privacy_open_licences_img_icon);

        TextView toggleText = (TextView) findViewById(R.id.legal_and_privacy_third_party_licenses_lbl_text);

        // Arrow and label share one listener, so both toggle the same state.
        arrowImage.setOnClickListener(toggleClickListener);
        toggleText.setOnClickListener(toggleClickListener);

        // Load the third-party licenses.
        loadLicenses();
        showVersionName();
        // The Done button and the modal background both just finish the activity.
        TextView btnDone = (TextView) findViewById(R.id.txt_btn_done_lp);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalAndPrivacyActivity.this.finish();
            }
        });
        FrameLayout modalBg = (FrameLayout) findViewById(R.id.modal_bg_lp);
        // The background is wired only when the layout contains it.
        if (modalBg != null) {
            modalBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LegalAndPrivacyActivity.this.finish();
                }
            });
        }
    }
}
