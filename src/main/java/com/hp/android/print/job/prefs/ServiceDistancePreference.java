package com.hp.android.print.job.prefs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.hp.android.print.R;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.print.utils.DistanceHelper;

/**
 * Preference row that shows the distance to a service and opens its location in a maps app when
 * tapped.
 */
public class ServiceDistancePreference extends Preference {
    private Intent mMapsIntent; //Intent to start the maps application
    private Activity mActivity; //Activity used to start the maps intent

    @SuppressWarnings("deprecation")	
    public ServiceDistancePreference(Activity context,Bundle appExtras) {
        super(context, null, android.R.attr.dialogPreferenceStyle);		

        // Bundle.getFloat returns 0 when the key is absent, so a missing distance is shown as
        // zero.
        float distance=appExtras.getFloat("SERVICE_DISTANCE");//get MPL Service distance from extras bundle
        String latitude =appExtras.getString("SERVICE_LATITUDE"); //get MPL Service latitude from extras bundle
        String longitude=appExtras.getString("SERVICE_LONGITUDE"); //get MPL Service longitude from extras bundle
        // A missing latitude or longitude is concatenated as "null", e.g. "geo:null,null?z=17";
        // z=17 asks for a street-level zoom.
        Uri gmmIntentUri = Uri.parse("geo:"+latitude+","+longitude+"?z=17");//build geo URI 
        mActivity=context;
        mMapsIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri); //build intent to be fired once the preference is clicked
        setLayoutResource(R.layout.preferences_map);
        setWidgetLayoutResource(R.layout.preferences_widget_more_details);
        setTitle(DistanceHelper.getFormattedDistance(distance, true));//get formatted distance	
        // Not persistent: the row only triggers an action and stores no value in shared
        // preferences.
        setPersistent(false);
    }

    @Override
    public void onClick () {
        ActivityUtils.startActivity(mActivity,mMapsIntent);      
    }
}
