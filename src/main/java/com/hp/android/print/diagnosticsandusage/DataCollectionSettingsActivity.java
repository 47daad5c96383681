/*
 * Settings screen with two checkboxes, one for device-and-app data collection and one for
 * application analytics, each written straight to the shared DataCollectionPreferences. Once the
 * agreement has been accepted, each change re-initializes analytics, and turning device-and-app
 * collection off asks for an app restart through RestartAppDialog. Leaving by back or by the
 * go-back button sends an opt-in page view and event, but only when the screen was opened from
 * settings and application analytics are allowed. When the screen is opened from anywhere else,
 * each checkbox title gets an extra sentence appended. The resumed flag gates the restart prompt.
 */
package com.hp.android.print.diagnosticsandusage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.style.CharacterStyle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.TextLinkHelper;
import com.hp.android.services.analytics.AnalyticsIntents;

public class DataCollectionSettingsActivity extends CalligraphyActivity {

    // activity may be called from settings or from application
    public static final String EXTRA_LOADED_FROM_SETTINGS = "LOADED_FROM_SETTINGS";
	private static final String SETTINGS_SCREEN = "Settings";
    private static final String RESTART_APP_DIALOG_TAG = "RestartAppDialog";
    private static final String TAG = DataCollectionSettingsActivity.class.getSimpleName();
    /**
     * True between onResume and onPause. It is used to refuse turning collection off while the
     * activity is not in the foreground.
     */
    private boolean resumed;
    /**
     * Read from EXTRA_LOADED_FROM_SETTINGS in onCreate; it is false when the extra is absent.
     */
    private boolean loadedFromSettings;

	public static class RestartAppDialog extends DialogFragment {

        private static final String TAG = RestartAppDialog.class.getSimpleName();

        /**
         * Relaunches the app's launch activity in a new task and then ends the process in every
         * case. If the package has no launch intent, the process exits without relaunching.
         */
        private void restartApplication() {
            Context context = EprintApplication.getAppContext();
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                Intent restartIntent = Intent.makeRestartActivityTask(intent.getComponent());
                context.startActivity(restartIntent);
            } else {
                Logger.warning(TAG, "Can't restart application, exiting without restart");
            }
            System.exit(0);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder
                .setTitle(R.string.restart_app_alert_title)
                .setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        restartApplication();
                    }
                })
                .setNegativeButton(R.string.cCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing
                    }
                });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            return dialog;
        }
	}

    /**
     * The opt-in analytics are sent before the activity finishes.
     */
    @Override public void onBackPressed() {
        sendOptInSettings();
        super.onBackPressed();
    }

	@Override
	protected void onCreate(@Nullable Bundle savedState) {
		super.onCreate(savedState);

		final DataCollectionPreferences preferences = EprintApplication.getDiagnosticsManager();
		setContentView(R.layout.activity_data_collection_settings);
		final CheckBox deviceAndApp = (CheckBox) findViewById(R.id.device_and_app_collection_checkbox);
		final CheckBox applications = (CheckBox) findViewById(R.id.applications_collection_checkbox);

		// The initial states are set before the listeners are attached, so these calls write no
		// preferences.
		deviceAndApp.setChecked(preferences.isAllowDeviceAndApp());
		applications.setChecked(preferences.isAllowApplications());

		deviceAndApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Before acceptance, only the stored value changes and analytics are left alone.
				if (preferences.isAccepted()) {
                    // Only unchecking needs a restart. If the box is unchecked while the activity
                    // is not resumed, the change is undone by checking the box again. That call
                    // fires this listener once more with isChecked true, which saves true and
                    // re-initializes analytics without showing a dialog.
                    boolean shouldRestartApplication = !isChecked;
                    boolean parentActivityIsDead = shouldRestartApplication && !resumed;
                    if (parentActivityIsDead) {
                        Logger.error(TAG, "Parent activity is not running");
                        deviceAndApp.setChecked(true);
                    } else {
                        preferences.setAllowDeviceAndApp(isChecked);
                        EprintApplication.initAnalytics();
                        if (shouldRestartApplication) {
                            showRestartDialog();
                        }
                    }
				} else {
					preferences.setAllowDeviceAndApp(isChecked);
				}
			}
		});

		applications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The application setting is saved whatever the acceptance state. Analytics are
				// re-initialized only after acceptance, and no restart is asked for.
				preferences.setAllowApplications(isChecked);
				if (preferences.isAccepted()) {
					EprintApplication.initAnalytics();
				}
			}
		});

		findViewById(R.id.btn_go_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                sendOptInSettings();
                finish();
			}
		});

        Intent intent = getIntent();
        loadedFromSettings = intent.getBooleanExtra(EXTRA_LOADED_FROM_SETTINGS, false);

        // for not settings calls
        if (!loadedFromSettings) {
            // Builds, for example, "<description> <turn-off hint>", joined by a single space.
            String separator = " ";
            TextView textView = (TextView) findViewById(R.id.device_and_app_collection_checkbox_title);
            textView.setText(String.format("%s%s%s", getString(R.string.data_collection_settings_device_and_app_description), separator, getString(R.string.turn_data_collection_off_title)));

            textView = (TextView) findViewById(R.id.applications_collection_checkbox_title);
            textView.setText(String.format("%s%s%s", getString(R.string.google_analytics_allow_title), separator, getString(R.string.turn_data_collection_off_title)));
        }
	}

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override protected void onPostCreate(@Nullable Bundle savedState) {
        super.onPostCreate(savedState);
        setupLearnAnalyticsLink();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    private void sendOptInSettings() {
        DataCollectionPreferences manager = EprintApplication.getDiagnosticsManager();
        // Example: opened from settings, accepted, applications allowed but device-and-app off
        // sends the page view plus an OPT_INS event with value NO.
        if (loadedFromSettings && manager.isAcceptedAndAllowApplications()) {
            Context context = this;
            context.startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_SETTINGS_DIAGNOSTICS));
            AnalyticsIntents.AnalyticsValue value = manager.isDataCollectionAllowed() ? AnalyticsIntents.AnalyticsValue.YES : AnalyticsIntents.AnalyticsValue.NO;
            context.startService(AnalyticsIntents.eventIntent(SETTINGS_SCREEN, AnalyticsIntents.AnalyticsLabel.OPT_INS.getLabel(), value.getValue(), true));
        }
    }

    /**
     * Called from onPostCreate, after the layout set in onCreate is in place. The link style gets
     * the activity through a supplier instead of taking it directly.
     */
    private void setupLearnAnalyticsLink() {
        TextView descriptionView = (TextView) findViewById(R.id.learn_analytics_text);

        TextLinkHelper.ContextSupplier contextSupplier = new TextLinkHelper.ContextSupplier() {
            @Override
            public Context getContext() {
                return DataCollectionSettingsActivity.this;
            }
        };

        CharacterStyle linkStyle = TextLinkHelper.createLinkStyle(getString(R.string.google_analytics_link), contextSupplier);
        TextLinkHelper.applyLinks(descriptionView, getString(R.string.google_analytics_description_format),
                new TextLinkHelper.LinkSegment(getString(R.string.google_analytics_learn_more), linkStyle));
    }

    private void showRestartDialog() {
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentByTag(RESTART_APP_DIALOG_TAG) == null) {
            RestartAppDialog alertDialog = new RestartAppDialog();
            // open fragment only if it isn't already open
            alertDialog.show(fragmentManager, RESTART_APP_DIALOG_TAG);
        }
    }

}
