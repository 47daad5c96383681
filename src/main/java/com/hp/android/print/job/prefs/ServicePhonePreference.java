/*
 * Shows a phone number as a preference title and, when the row is tapped, passes the same number
 * and the activity it was built with to the dial helper.
 */
package com.hp.android.print.job.prefs;

import android.app.Activity;
import android.preference.Preference;

import com.hp.android.print.R;
import com.hp.android.print.utils.TelephonyUtils;

public class ServicePhonePreference extends Preference {
    private final Activity mActivity; //Activity used to start the dial activity
    private String mNumber; //string containing the phone number

    @SuppressWarnings("deprecation")	
    public ServicePhonePreference(Activity context,String phoneNumber ) {
        super(context, null, android.R.attr.dialogPreferenceStyle);
        mActivity=context;
        mNumber=phoneNumber;

        setLayoutResource(R.layout.preferences_phone);
        setWidgetLayoutResource(R.layout.preferences_widget_more_details);
        setTitle(phoneNumber);
        // Not persistent; the number is kept only in this object, not in shared preferences.
        setPersistent(false);
    }

    @Override
    public void onClick () {
        TelephonyUtils.startDialActivity(mActivity,mNumber);        
    }

}
