/*
 * Opens each settings-related activity with Robolectric and checks that it does its work. Rows of
 * SettingsActivity start their screens. The Bluetooth row leads to a screen that asks for fine
 * location, explains after a refusal and then asks again. Cloud settings show the certificates
 * choice, the data collection checkbox updates the diagnostics manager, the legal screen reveals
 * the bundled licences, and help loads its table of contents. Started activities do not run by
 * themselves: each test reads the intent with getNextStartedActivity and, where the next screen
 * matters, builds it through Robolectric or StartProgram.
 */
package com.hp.android.print.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hp.android.eprint.help.HelpActivity;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.bluetoothsmartprinter.BluetoothSmartPrinterActivity;
import com.hp.android.print.diagnosticsandusage.DataCollectionSettingsActivity;
import com.hp.android.print.legalandprivacy.LegalAndPrivacyActivity;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.print.welcome.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The settings screens open from their intents and do their work.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void settingsRowsOpenTheirScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // setup runs create, start and resume; the screen must not have finished itself during
        // them.
        assertFalse(settings.isFinishing());

        // performClick returns true only when a click listener is attached, so this also checks
        // the row is wired.
        assertTrue(settings.findViewById(R.id.settings_ll_legal_and_privacy).performClick());
        assertEquals(LegalAndPrivacyActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        assertTrue(settings.findViewById(R.id.settings_ll_diagnostics_and_usage).performClick());
        Intent dataCollection = shadowOf(settings).getNextStartedActivity();
        assertEquals(DataCollectionSettingsActivity.class.getName(), dataCollection.getComponent().getClassName());
        // The extra is read with false as its default, so true shows the settings row set it.
        assertTrue(dataCollection.getBooleanExtra("LOADED_FROM_SETTINGS", false));
    }

    @Test
    public void bluetoothRowOpensTheBluetoothSmartPrinterScreen() throws Exception {
        // This test reaches settings from the home screen, so the row's layout and visibility come
        // from a real launch path.
        Activity home = StartProgram.startHomeThroughAgreement();
        home.findViewById(R.id.button_settings).performClick();
        Activity settings = StartProgram.startActivity(shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        // without the location permission the row shows, labelled, and a user can tap it
        View row = settings.findViewById(R.id.settings_ll_bluetooth);
        assertTrue(row.isShown());
        // A row can count as shown yet have no height; a positive height means it was laid out
        // with room to tap.
        assertTrue(row.getHeight() > 0);
        assertEquals(settings.getString(R.string.settings_bluetooth_smart_printers),
                ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        assertTrue(row.performClick());
        Activity screen = StartProgram.startActivity(shadowOf(settings).getNextStartedActivity());
        assertEquals(BluetoothSmartPrinterActivity.class, screen.getClass());

        // asked for the location, the user refuses; asked again, the screen first explains why
        screen.findViewById(R.id.button_grant_permission).performClick();
        // The first request is kept so later asserts can tell whether a new one was made.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // With the rationale flag set, the next tap must bring up the explanation instead of
        // requesting straight away.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // the system's permission screen answers as Android does
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED}));
        // A refusal leaves the screen open.
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.button_grant_permission).performClick();
        // The dialog fragment is added by a transaction; executing pending ones lets
        // findFragmentByTag see it.
        screen.getFragmentManager().executePendingTransactions();
        DialogFragment rationale = (DialogFragment) screen.getFragmentManager().findFragmentByTag(PermissionHelper.PREFS_NAME);
        assertEquals(screen.getString(R.string.cAccessFineLocationBLE),
                ((TextView) rationale.getDialog().findViewById(R.id.explanation)).getText().toString());
        // Compared by identity: no new request object may appear while the explanation is up.
        assertSame("no new request before the explanation is read", request, shadowOf(screen).getLastRequestedPermission());
        // the explanation is read once it is laid out, and its button tapped
        shadowOf(Looper.getMainLooper()).idle();
        StartProgram.tap(rationale.getDialog().findViewById(R.id.btn_permission));
        ShadowActivity.PermissionsRequest again = shadowOf(screen).getLastRequestedPermission();
        assertNotSame(request, again);
        // The second request asks for fine location alone.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, again.requestedPermissions);
    }

    @Test
    public void cloudServiceSettingsShowTheIgnoreCertificatesChoice() {
        CloudServiceSettingsActivity cloud = Robolectric.buildActivity(CloudServiceSettingsActivity.class).setup().get();
        assertNotNull(cloud.findViewById(R.id.settings_eprint_auth_certificates_trust_value));
    }

    @Test
    public void dataCollectionChoiceIsStored() {
        DataCollectionSettingsActivity screen = Robolectric.buildActivity(DataCollectionSettingsActivity.class).setup().get();
        CheckBox applications = (CheckBox) screen.findViewById(R.id.applications_collection_checkbox);
        // Unchecking the box alone, with no save step, must turn off both diagnostics flags.
        assertTrue("allowed until the user says otherwise", applications.isChecked());
        applications.setChecked(false);
        assertFalse(EprintApplication.getDiagnosticsManager().isAcceptedAndAllowApplications());
        assertFalse(EprintApplication.getDiagnosticsManager().isEnabled());
    }

    @Test
    public void theLicencesViewShowsTheLicencesFile() throws Exception {
        LegalAndPrivacyActivity legal = Robolectric.buildActivity(LegalAndPrivacyActivity.class).setup().get();
        TextView licences = (TextView) legal.findViewById(R.id.legal_and_privacy_third_party_licenses);
        // The licences text starts hidden and the label's click reveals it.
        assertEquals(View.GONE, licences.getVisibility());
        assertTrue(legal.findViewById(R.id.legal_and_privacy_third_party_licenses_lbl_text).performClick());
        assertEquals(View.VISIBLE, licences.getVisibility());

        String text;
        // The expected text is read from the same licenses.txt asset; both sides are trimmed so
        // trailing whitespace does not count.
        try (InputStream in = legal.getAssets().open("licenses.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        assertTrue(text.contains("Apache License, Version 2.0"));
        assertEquals(text, licences.getText().toString().trim());
    }

    @Test
    public void helpLoadsTheHelpPages() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView webView = (WebView) help.findViewById(R.id.webview);
        // The URL last loaded must be the helpToc string resource.
        assertEquals(help.getString(R.string.helpToc), shadowOf(webView).getLastLoadedUrl());
    }
}
