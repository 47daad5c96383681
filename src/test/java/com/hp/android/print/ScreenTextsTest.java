package com.hp.android.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.hp.android.print.job.JobPrintActivity;
import com.hp.android.print.legalandprivacy.LegalAndPrivacyActivity;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.preview.photo.PhotoPreviewActivity;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.discovery.LocalDiscoveryService;
import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.LoopbackPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.settings.SettingsActivity;
import com.hp.eprint.local.data.printer.LocalPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Texts the screens build from the string resources: a count the print screen is given shows in
 * its words, and the legal screen's licences view shows the licences file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class ScreenTextsTest {

    @Test
    public void photosPrintedTogetherShowTheirCountOnThePrintScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreviewTestSupport.acceptDataUsage();
        // on a Wi-Fi network, with the printer picked before answering on this machine
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"office\"");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.17"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        try (ServerSocket printer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            LoopbackPrinter.bindWPrint(printer);
            ((EprintApplication) app).runBasicInit();
            LocalPrinter local = new LocalPrinter(InetAddress.getLoopbackAddress(), "Deskjet 3630", "printer.local");
            local.setCapabilities(new PrinterCapabilities());
            Bundle found = local.getIntentBundle();
            found.putString("com.hpeprint.intent.extra.PRINTER_STATUS", PrinterStatus.ONLINE.toString());
            assertTrue(PrintersManager.getInstance().setCurrentPrinter(new CombinedPrinter(found)));

            // three photos sent for printing open in the photo preview, which finds the printer again
            Intent request = PreviewTestSupport.printIntent("image/jpeg",
                    PreviewTestSupport.image("one.jpg", 1200, 800), PreviewTestSupport.image("two.jpg", 800, 1200),
                    PreviewTestSupport.image("three.jpg", 1000, 1000));
            final PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, request).setup().get();
            Intent find;
            do {
                find = shadowOf(app).getNextStartedService();
            } while (find != null && !"com.hpeprint.intent.action.FIND_SINGLE_PRINTER".equals(find.getAction()));
            assertNotNull(find);
            Robolectric.buildService(LocalDiscoveryService.class, find).create().startCommand(0, 1);
            final Fragment photos = preview.getSupportFragmentManager().findFragmentById(R.id.fragment);
            final ViewPager pages = (ViewPager) photos.getView().findViewById(R.id.preview_pager);
            PreviewTestSupport.idleUntil(() -> PrintersManager.getInstance().getCurrentPrinter() != null
                    && pages.getAdapter() != null && pages.getAdapter().getCount() == 3);

            View print = photos.getView().findViewById(R.id.preview_btn_print);
            assertTrue(print.performClick());
            PreviewTestSupport.idleUntil(() -> true);
            Intent job = shadowOf(preview).getNextStartedActivity();
            assertEquals(JobPrintActivity.class.getName(), job.getComponent().getClassName());

            JobPrintActivity printing = Robolectric.buildActivity(JobPrintActivity.class, job).setup().get();
            assertEquals("3 photos", ((TextView) printing.findViewById(R.id.printing_fileinfo_name)).getText().toString());
        }
    }

    @Test
    public void theLicencesViewShowsTheLicencesFile() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.findViewById(R.id.settings_ll_legal_and_privacy).performClick());
        Intent open = shadowOf(settings).getNextStartedActivity();
        LegalAndPrivacyActivity legal = Robolectric.buildActivity(LegalAndPrivacyActivity.class, open).setup().get();

        TextView licences = (TextView) legal.findViewById(R.id.legal_and_privacy_third_party_licenses);
        assertEquals(View.GONE, licences.getVisibility());
        assertTrue(legal.findViewById(R.id.legal_and_privacy_third_party_licenses_lbl_text).performClick());
        assertEquals(View.VISIBLE, licences.getVisibility());

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (InputStream in = legal.getAssets().open("licenses.txt")) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                file.write(buffer, 0, n);
            }
        }
        String text = new String(file.toByteArray(), StandardCharsets.UTF_8).trim();
        assertTrue(text.contains("Apache License, Version 2.0"));
        assertEquals(text, licences.getText().toString().trim());
    }
}
