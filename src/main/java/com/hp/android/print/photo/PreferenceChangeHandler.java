/*
 * Writes one checkbox change to where it is kept. The analytics flag goes into the screen's shared
 * preferences, and the other two flags go into PrintPreferences.
 */
package com.hp.android.print.photo;

import android.content.SharedPreferences;
import android.preference.Preference;

import com.hp.android.print.PrintPreferences;

/**
 * Stores a change of one of the three checkboxes of the settings screen: the analytics agreement
 * in the shared preferences the screen reads it from, the other two flags in the print
 * preferences.
 */
final class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {
    private final ApplicationPreference screen;

    PreferenceChangeHandler(ApplicationPreference screen) {
        this.screen = screen;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Anything other than Boolean.TRUE, null included, is stored as unchecked.
        final boolean checked = Boolean.TRUE.equals(newValue);
        if (preference == screen.analyticsCheckBox) {
            SharedPreferences.Editor editor = screen.sharedPrefs.edit();
            editor.putBoolean("userAgreedToSendAnalitics", checked);
            // apply writes in the background without blocking the click.
            editor.apply();
        } else if (preference == screen.networkWarningCheckBox) {
            new PrintPreferences(screen.getApplicationContext()).putBoolean("showMobileNetworkWarning", checked);
        } else if (preference == screen.termsCheckBox) {
            new PrintPreferences(screen.getApplicationContext()).putBoolean("dontShowRemoteDocPreProcessingWarning", checked);
        } else {
            // Returning false leaves any other preference unchanged, since its change is not
            // accepted.
            return false;
        }
        return true;
    }
}
