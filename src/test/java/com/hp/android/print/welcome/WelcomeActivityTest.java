/*
 * Checks the welcome screen's launch paths by building it from the real launcher intent and idling
 * past the splash. Each test then reads what the screen started, feeds back the agreement's result
 * by hand where one is needed, and checks that the welcome screen finishes. Preferences written
 * before launch choose between the first-run and later-run paths and supply the stored cloud
 * settings.
 */
package com.hp.android.print.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.diagnosticsandusage.DiagnosticsAndUsageActivity;
import com.hp.android.print.settings.CloudServiceSettingsActivity;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.ssl.SslSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The program's start from the launcher: splash, the data-usage agreement on a first run, then
 * the home screen, or the app closing when the agreement is declined.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * A margin past the splash delay, so the delayed start has run when launch() returns.
     */
    private static final Duration SPLASH_PASS = Duration.ofMillis(WelcomeActivity.SPLASH_DELAY_MS + 100);

    private static WelcomeActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Guards that the manifest's launcher activity is the welcome screen under test.
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(SPLASH_PASS);
        return welcome;
    }

    /** The screen the program started last, or null. */
    private static Intent lastStarted(Activity activity) {
        // Peeking leaves the start recorded, so repeated calls see the same intent.
        return shadowOf(activity).peekNextStartedActivity();
    }

    private static String homeClassName() {
        return ActivityLauncher.getHomeActivityClass().getName();
    }

    @Test
    public void firstRunAsksForTheAgreementAndAcceptingOpensHome() {
        WelcomeActivity welcome = launch();
        ShadowActivity.IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(DiagnosticsAndUsageActivity.class.getName(), request.intent.getComponent().getClassName());

        DiagnosticsAndUsageActivity agreement = Robolectric.buildActivity(DiagnosticsAndUsageActivity.class, request.intent).setup().get();
        Button continueButton = (Button) agreement.findViewById(R.id.continue_button);
        assertFalse("continue waits for the check box", continueButton.isEnabled());
        ((CheckBox) agreement.findViewById(R.id.agreement_checkbox)).setChecked(true);
        assertTrue(continueButton.performClick());
        assertTrue(agreement.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
        // Accepting stores consent in the application's diagnostics manager before the result
        // reaches the welcome screen.
        assertTrue(EprintApplication.getDiagnosticsManager().isDataUsageAccepted());

        // Robolectric does not deliver the agreement's result by itself; idling afterwards runs
        // the welcome screen's reaction, which starts home and finishes.
        shadowOf(welcome).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(homeClassName(), lastStarted(welcome).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void decliningTheAgreementClosesTheApp() {
        WelcomeActivity welcome = launch();
        ShadowActivity.IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
        DiagnosticsAndUsageActivity agreement = Robolectric.buildActivity(DiagnosticsAndUsageActivity.class, request.intent).setup().get();
        agreement.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(agreement).getResultCode());

        shadowOf(welcome).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = lastStarted(welcome);
        // Passes when nothing was recorded or the newest start is not home, so a start recorded
        // before the decline does not fail the check.
        assertTrue(last == null || !homeClassName().equals(last.getComponent().getClassName()));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void laterRunGoesStraightHome() {
        // Writes the preference file and key that mark data usage as accepted, so the welcome
        // screen skips the agreement and goes home after the splash.
        RuntimeEnvironment.getApplication().getSharedPreferences("DataCollectionPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("DataCollectionPreferences.Accepted", true).commit();
        WelcomeActivity welcome = launch();
        assertEquals(homeClassName(), lastStarted(welcome).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void storedCloudServiceSettingsApplyAtStart() {
        RuntimeEnvironment.getApplication().getSharedPreferences(CloudServiceSettingsActivity.class.getSimpleName(), Context.MODE_PRIVATE)
                .edit().putBoolean("ignore_ssl", true).commit();
        // Resetting the static flag first shows that launch read ignore_ssl from the preferences
        // named after CloudServiceSettingsActivity, and not a value left by an earlier test.
        SslSettings.setIgnoreSsl(false);
        launch();
        assertTrue(SslSettings.isIgnoreSsl());
    }
}
