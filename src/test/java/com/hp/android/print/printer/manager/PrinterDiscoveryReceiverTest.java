/*
 * Feeds printer-found broadcasts into DiscoveryManager's shared list and checks how entries merge.
 * A local and a cloud printer with the same serial become one CombinedPrinter holding both.
 * Different serials make two entries, and a DesignJet model name is dropped. The two helpers each
 * build the extras of one kind of printer, and found() broadcasts them and idles the main looper
 * so the receiver has run before the asserts. The list belongs to a singleton, so it is cleared
 * before every test.
 */
package com.hp.android.print.printer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.blediscover.BleDiscoveryService;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.local.data.printer.LocalPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class PrinterDiscoveryReceiverTest {

    /**
     * Action of every broadcast sent here; the receiver under test is reached through it.
     */
    private static final String PRINTER_FOUND = "org.ralvino.intent.action.PRINTER_FOUND";

    /**
     * Builds a local printer at the loopback address with default capabilities, takes the bundle
     * it would put in an intent, and adds the serial that merging compares.
     */
    private static Bundle localPrinter(String model, String serial) throws Exception {
        LocalPrinter printer = new LocalPrinter(InetAddress.getByName("127.0.0.1"), model, "printer.local");
        printer.setCapabilities(new PrinterCapabilities());
        Bundle bundle = printer.getIntentBundle();
        bundle.putString("com.hpeprint.intent.extra.PRINTER_SERIAL", serial);
        return bundle;
    }

    /**
     * Builds a cloud printer's extras by hand: the cloud category, a printer URI, the model, a
     * nested traits bundle holding the printer's email, and the serial.
     */
    private static Bundle cloudPrinter(String model, String serial) {
        Bundle traits = new Bundle();
        traits.putString(CloudPrinter.EXTRA_PRINTER_EMAIL, "office@hpeprint.example");
        Bundle bundle = new Bundle();
        bundle.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", "com.hpeprint.intent.category.CLOUD");
        bundle.putParcelable("org.ralvino.intent.extra.PRINTER", Uri.parse("cloud://office-printer"));
        bundle.putString("org.ralvino.intent.extra.PRINTER_MODEL", model);
        bundle.putBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE", traits);
        bundle.putString("com.hpeprint.intent.extra.PRINTER_SERIAL", serial);
        return bundle;
    }

    private static void found(Bundle printer) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PRINTER_FOUND).putExtras(printer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void emptyList() {
        // the BLE scanner service is not bound here, so BLE discovery stays idle
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric then refuses binds to this component, so bindService returns false for
        // BleDiscoveryService.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleDiscoveryService.class));
        // The manager is process-wide; without the clear, printers from an earlier test would
        // change the counts.
        DiscoveryManager.getInstance().getPrinterList().clear();
    }

    @Test
    public void aPrinterFoundOnTheNetworkAndInTheCloudIsListedOnce() throws Exception {
        found(localPrinter("HP OfficeJet Pro 8710", "CN7AB1234"));
        // Same model and serial as the local printer, so this broadcast joins the existing entry
        // instead of adding one.
        found(cloudPrinter("HP OfficeJet Pro 8710", "CN7AB1234"));

        CombinedPrinterList printers = DiscoveryManager.getInstance().getPrinterList();
        assertEquals(1, printers.getCount());
        CombinedPrinter printer = printers.getPrinters().get(0);
        assertNotNull(printer.getLocalPrinter());
        assertNotNull(printer.getCloudPrinter());
    }

    @Test
    public void printersWithOtherSerialsStaySeparate() throws Exception {
        found(localPrinter("HP OfficeJet Pro 8710", "CN7AB1234"));
        // Model and serial both differ from the first printer, so the count is two.
        found(cloudPrinter("HP LaserJet M479", "VNB3K5678"));

        assertEquals(2, DiscoveryManager.getInstance().getPrinterList().getCount());
    }

    @Test
    public void aDesignJetIsNotListed() throws Exception {
        // Only the model name sets this printer apart; the list staying empty shows the receiver
        // leaves it out.
        found(localPrinter("HP DesignJet T120", "CN0DJ0001"));

        assertEquals(0, DiscoveryManager.getInstance().getPrinterList().getCount());
    }
}
