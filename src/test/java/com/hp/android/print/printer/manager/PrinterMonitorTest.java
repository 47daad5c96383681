package com.hp.android.print.printer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.ledm.data.Consumable;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.standin.printer.LedmPrinterStandIn;
import com.hp.eprint.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The selected printer's status and supplies are followed: choosing a printer on the network
 * starts status monitoring through the wPrint service, the status the printer (a socket on this
 * machine) reports replaces the one the printer was listed with, and its ink levels are read from
 * its web services (the printer's LEDM stand-in on this machine, at the app's LEDM_PORT setting).
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterMonitorTest {

    private LoopbackPrinter printer;
    private LedmPrinterStandIn webServices;

    @Before
    public void setUp() throws Exception {
        printer = new LoopbackPrinter();
        webServices = new LedmPrinterStandIn(AppConfig.getInt(AppConfig.LEDM_PORT_KEY));
        webServices.setProduct("HP OfficeJet Pro 8710", "M9L66A", "CN7AB1234");
        webServices.addCartridge("K", Consumable.LEDM_MARKER_COLOR_BLACK, 8);
    }

    @After
    public void tearDown() throws Exception {
        webServices.stop();
        printer.close();
    }

    @Test
    public void theSelectedPrintersReportedStatusAndLowInkAreFollowed() throws Exception {
        LocalPrinter local = new LocalPrinter(InetAddress.getByName("127.0.0.1"), "HP OfficeJet Pro 8710", "officejet.local");
        local.setCapabilities(new PrinterCapabilities());
        local.setStatus(PrinterStatus.BUSY);
        PrintersManager manager = PrintersManager.getInstance();

        assertTrue(manager.setCurrentPrinter(new CombinedPrinter(local.getIntentBundle())));

        PrinterStatus followed = PrinterStatus.BUSY;
        for (int i = 0; i < 1000 && followed == PrinterStatus.BUSY; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            followed = manager.getCurrentPrinter().getLocalPrinter().getStatus();
        }
        assertEquals(PrinterStatus.ONLINE, followed);

        // its supplies are read from the printer's web services
        InkLevel ink = null;
        for (int i = 0; i < 500 && (ink == null || !ink.isAnyInkOnLow()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            ink = manager.getCurrentPrinter().getInkLevel();
        }
        assertTrue(ink.getInkLevel().contains("Black"));

        // switching to a cloud printer while the local printer's supplies are still being read
        assertTrue(manager.setCurrentPrinter(new CombinedPrinter(local.getIntentBundle())));
        Bundle cloud = new Bundle();
        cloud.putParcelable("org.ralvino.intent.extra.PRINTER", Uri.parse("eprint://desk"));
        cloud.putString("org.ralvino.intent.extra.PRINTER_MODEL", "Officejet 8600");
        Bundle traits = new Bundle();
        traits.putString(CloudPrinter.EXTRA_PRINTER_EMAIL, "desk@print.example");
        cloud.putBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE", traits);
        assertTrue(manager.setCurrentPrinter(new CombinedPrinter(new CloudPrinter(cloud).getIntentBundle())));
        // the ink level task ran before this on the same serial executor, and posted its result
        CountDownLatch read = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
        assertTrue(read.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.getCurrentPrinter().getInkLevel().isAnyInkOnLow());
    }
}
