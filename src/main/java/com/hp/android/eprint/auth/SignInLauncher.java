/*
 * Two entry points: sign-in hands off to EprintAccounts.addAccount, and account info starts the
 * settings screen directly.
 */
package com.hp.android.eprint.auth;

import android.app.Activity;
import android.content.Intent;

import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.settings.SettingsActivity;

/**
 * Opens the account screens: sign-in (registration through the account manager) and the account
 * information, which the settings screen shows.
 */
public final class SignInLauncher {

    private SignInLauncher() {
    }

    public static void launchSignIn(Activity activity) {
        // Same call as AuthCredentials.requestCredentials, so both paths start the same
        // registration flow.
        EprintAccounts.addAccount(activity);
    }

    public static void launchAccountInfo(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }
}
