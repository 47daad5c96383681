/*
 * Agreement screen the user must pass before data collection counts as accepted. The continue
 * button is enabled only while the agreement box is checked. Continuing stores acceptance, starts
 * analytics, sends welcome analytics when allowed and finishes with RESULT_OK, while back finishes
 * with RESULT_CANCELED. The description links to DataCollectionSettingsActivity and to a privacy
 * page, and it is rebuilt in onResume so its wording follows what the user changed there. A second
 * text links to the end-user agreement.
 */
package com.hp.android.print.diagnosticsandusage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.TextLinkHelper;
import com.hp.android.services.analytics.AnalyticsIntents;

@SuppressWarnings("deprecation")
public class DiagnosticsAndUsageActivity extends CalligraphyActivity {
	private static final String ANALYTICS_SCREEN = "App";
    private static final String TAG = DiagnosticsAndUsageActivity.class.getName();

    private CheckBox agreementCheckbox;

    /**
     * Request code for starting this screen for a result, which is either OK or CANCELED.
     */
    public static final int REQUEST_CODE = 583;

	@Override
	public void onBackPressed() {
		Logger.info(TAG, "Cancelling");
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

        setContentView(R.layout.diagnostics_and_usage);

        agreementCheckbox = (CheckBox) findViewById(R.id.agreement_checkbox);
        final Button continueButton = (Button) findViewById(R.id.continue_button);

		// The button starts out matching the box, and the listener below keeps the two matched.
		continueButton.setEnabled(agreementCheckbox.isChecked());

        agreementCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				continueButton.setEnabled(isChecked);
			}
		});

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptAgreement();
			}
		});

        final View rootScrollView = findViewById(R.id.root_scroll_view);
        final View contentLayout = findViewById(R.id.content_layout);

        // Runs once: on the first layout the listener removes itself and stretches the content to
        // at least the scroll view's visible height, so short content still fills the screen. A
        // height of zero, as before measuring, is ignored.
        rootScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                rootScrollView.removeOnLayoutChangeListener(this);
                int viewportHeight = bottom - top;
                if (viewportHeight > 0) {
                    contentLayout.setMinimumHeight(viewportHeight);
                }
            }
        });
	}

    @Override protected void onPostCreate(@Nullable Bundle savedState) {
        super.onPostCreate(savedState);
        setupContinueLink();
    }

    @Override
	protected void onResume() {
		super.onResume();

        // Rebuilt on every resume, so coming back from the settings screen picks up any changed
        // choices.
        setupAgreementDescription();
	}

    private void setupContinueLink() {
        TextView agreementView = (TextView) findViewById(R.id.aggreement_continue);

        ClickableSpan eulaLink = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openEndUserLink();
            }
        };

        TextLinkHelper.applyLinks(agreementView, getString(R.string.continue_agreement_title),
                new TextLinkHelper.LinkSegment(getString(R.string.continue_agreement_go), TextLinkHelper.createDefaultLinkStyle()),
                new TextLinkHelper.LinkSegment(getString(R.string.continue_agreement_eula), eulaLink));
    }

    private void setupAgreementDescription() {
        TextView descriptionView = (TextView) findViewById(R.id.agreement_checkbox_description);

        TextLinkHelper.ContextSupplier contextSupplier = new TextLinkHelper.ContextSupplier() {
            @Override
            public Context getContext() {
                return DiagnosticsAndUsageActivity.this;
            }
        };

        ClickableSpan dataCollectionLink = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openDataCollectionSettings();
            }
        };
        CharacterStyle privacyStatementLink = TextLinkHelper.createLinkStyle(getString(R.string.hp_privacy_link), contextSupplier);

        DataCollectionPreferences manager = EprintApplication.getDiagnosticsManager();
        // With both permissions on, which is the default, the standard text is used; if either was
        // turned off, the custom wording is shown.
        final boolean bothAllowed = manager.isBothAllowed();
        TextLinkHelper.applyLinks(descriptionView,
                getString(bothAllowed ? R.string.reviewed_agreement_title : R.string.reviewed_agreement_custom_title),
                new TextLinkHelper.LinkSegment(getString(R.string.reviewed_agreement_data_collection), dataCollectionLink),
                new TextLinkHelper.LinkSegment(getString(R.string.reviewed_agreement_hp_privacy), privacyStatementLink));
    }

    private void openDataCollectionSettings() {
        startActivity(new Intent(this, DataCollectionSettingsActivity.class));
    }

    private void openEndUserLink() {
        String url = getString(R.string.cEndUserLink);
        ActivityLauncher.openUri(this, Uri.parse(url));
    }

	private void acceptAgreement() {
		// Does nothing unless the agreement box exists and is checked.
		if (agreementCheckbox == null || !agreementCheckbox.isChecked()) {
			return;
		}

        Logger.info(TAG, "Going forward");
        DataCollectionPreferences preferences = EprintApplication.getDiagnosticsManager();
        // Acceptance has to be stored before sendWelcomeAnalytics, whose
        // isAcceptedAndAllowApplications check needs it.
        preferences.setAccepted(true);

        EprintApplication.initAnalytics();

        sendWelcomeAnalytics();

        setResult(Activity.RESULT_OK);
        finish();
	}

    private void sendWelcomeAnalytics() {
        Context context = this;
        DataCollectionPreferences manager = EprintApplication.getDiagnosticsManager();
        // Example: accepted with application analytics turned off sends nothing. With them on and
        // device-and-app off, it sends the page view and an OPT_INS event with value NO.
        if (!manager.isAcceptedAndAllowApplications()) {
            return;
        }
        context.startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_WELCOME_DIAGNOSTICS, true));
        AnalyticsIntents.AnalyticsValue value = manager.isDataCollectionAllowed() ? AnalyticsIntents.AnalyticsValue.YES : AnalyticsIntents.AnalyticsValue.NO;
        context.startService(AnalyticsIntents.eventIntent(ANALYTICS_SCREEN, AnalyticsIntents.AnalyticsLabel.OPT_INS.getLabel(), value.getValue(), true));
    }

}
