/*
 * Shows a Legal row in a service's print settings; tapping it records an analytics page view and
 * then opens the service disclaimer screen. The disclaimer intent is built once in the constructor
 * and reused on every click.
 */
package com.hp.android.print.job.prefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.printer.ServiceDisclaimerActivity;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.services.analytics.AnalyticsAPI;

public class ServiceLegalPreference extends Preference {
    private Activity mActivity;//Activity used to start disclaimer activity
    private Intent mDisclaimerIntent;//intent used to start disclaimer activity

    @SuppressWarnings("deprecation")
    public ServiceLegalPreference(Activity activity, Bundle appExtras) {
        super(activity, null, android.R.attr.dialogPreferenceStyle);
        mActivity=activity;
        mDisclaimerIntent = new Intent(mActivity, ServiceDisclaimerActivity.class);
        // The disclaimer activity gets the same extras bundle this preference was built with, so
        // both see the same service data.
        mDisclaimerIntent.putExtras(appExtras);//Add extras bundle to the intent
        setLayoutResource(R.layout.preferences);
        setWidgetLayoutResource(R.layout.preferences_widget_more_details);	
        setTitle(mActivity.getString(R.string.cLegal));
        // Not persistent, so a click stores no value in shared preferences.
        setPersistent(false);
    }

    @Override
    public void onClick() {
        //track page
        Intent analyticService=AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINT_SETTINGS_MPL_SERVICE_LEGAL);
        // The tracking request is started as a service from the application context, before the
        // disclaimer screen opens.
        EprintApplication.getAppContext().startService(analyticService);
        ActivityUtils.startActivity(mActivity,mDisclaimerIntent);
    }
}
