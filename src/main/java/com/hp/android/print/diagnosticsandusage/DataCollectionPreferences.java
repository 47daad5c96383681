/*
 * Keeps the user's data-collection choices as booleans in a private SharedPreferences file named
 * after the class, with each key prefixed by that name. Acceptance defaults to false and both
 * permissions default to true. So before any choice is saved, isAccepted is false, isBothAllowed
 * is true and the two checks that need acceptance return false. The first-time-user flag is read
 * from the application's preferences, not from this file.
 */
package com.hp.android.print.diagnosticsandusage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.hp.android.print.EprintApplication;

public class DataCollectionPreferences {

    private static final String TAG = DataCollectionPreferences.class.getSimpleName();
    private static final String ACCEPTED_KEY = TAG + ".Accepted";
    private static final String ALLOW_DEVICE_AND_APP_KEY = TAG + ".AllowDeviceAndApp";
    private static final String ALLOW_APPLICATIONS_KEY = TAG + ".AllowApplications";
    private static final String FIRST_TIME_USER_KEY = "FIRST_TIME_USER";
    private final SharedPreferences preferences;

    public DataCollectionPreferences(@NonNull Context appContext) {
        // Uses the application context, so holding this object does not hold on to an activity.
        preferences = appContext.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    private boolean readBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    private void writeBoolean(String key, boolean allowed) {
        // apply() writes to disk in the background; reads made right after it already see the new
        // value from memory.
        preferences.edit().putBoolean(key, allowed).apply();
    }

    void setAllowApplications(boolean allow) {
        writeBoolean(ALLOW_APPLICATIONS_KEY, allow);
    }

    void setAllowDeviceAndApp(boolean allow) {
        writeBoolean(ALLOW_DEVICE_AND_APP_KEY, allow);
    }

    void setAccepted(boolean accepted) {
        writeBoolean(ACCEPTED_KEY, accepted);
    }

    public boolean isAccepted() {
        return readBoolean(ACCEPTED_KEY, false);
    }

    public boolean isFirstTimeUser() {
        return EprintApplication.getPreferences().getBoolean(FIRST_TIME_USER_KEY, true);
    }

    /**
     * Needs both acceptance and the device-and-app permission. For example, accepted with
     * device-and-app turned off gives false.
     */
    public boolean isDataCollectionAllowed() {
        return isAccepted() && isAllowDeviceAndApp();
    }

    public boolean isAcceptedAndAllowApplications() {
        return isAccepted() && isAllowApplications();
    }

    boolean isBothAllowed() {
        return isAllowDeviceAndApp() && isAllowApplications();
    }

    boolean isAllowApplications() {
        return readBoolean(ALLOW_APPLICATIONS_KEY, true);
    }

    boolean isAllowDeviceAndApp() {
        return readBoolean(ALLOW_DEVICE_AND_APP_KEY, true);
    }
}
