package com.hp.eprint.ledm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.printer.PrinterQueue;
import com.hp.android.print.printer.ledm.DiscoverySession;
import com.hp.android.print.printer.ledm.ProductConfigFetcher;
import com.hp.android.print.printer.ledm.exception.DiscoveryException;
import com.hp.android.print.printer.manager.InkLevel;
import com.hp.android.print.printer.manager.InkLevelTask;
import com.hp.eprint.ledm.data.Consumable;
import com.hp.eprint.ledm.fetch.DiscoveryTreeFetcher;
import com.hp.eprint.ledm.fetch.ProductUsageDynFetcher;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.standin.printer.LedmPrinterStandIn;
import com.hp.eprint.utils.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A printer found on the local network is asked for its web services documents: the discovery
 * tree names the product configuration, the product usage, the consumables and the I/O manifest
 * that leads to the network adapters. The printer is a stand-in on this machine at the configured
 * port.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterWebServicesTest {

    /**
     * Null until startPrinter runs. JUnit makes a new instance per test, so the field stays null
     * in a test that never starts a printer.
     */
    private LedmPrinterStandIn printer;

    private void startPrinter() throws Exception {
        printer = new LedmPrinterStandIn(AppConfig.getInt(AppConfig.LEDM_PORT_KEY));
        // Make and model, then product number, then serial, in the order the identity assertions
        // read them back.
        printer.setProduct("Officejet Pro 8600", "CM749A", "CN2AB3C4D5");
        // The MAC is given as twelve upper-case hex digits. It comes back from the queued printer
        // lower-cased, with a colon between each pair, as a0:b3:cc:1d:2e:3f.
        printer.addAdapter("Wifi0", "A0B3CC1D2E3F", true);
        // A level of 8 is reported low and 64 is not, so in the ink tests only the black cartridge
        // counts as low.
        printer.addCartridge("K", Consumable.LEDM_MARKER_COLOR_BLACK, 8);
        printer.addCartridge("CMY", Consumable.LEDM_MARKER_COLOR_TRICOLOR_A, 64);
    }

    @After
    public void tearDown() {
        if (printer != null) {
            printer.stop();
        }
    }

    @Test
    public void aQueuedPrinterTakesItsIdentityFromTheProductConfigAndAdapters() throws Exception {
        startPrinter();
        final LocalPrinter found = new LocalPrinter(InetAddress.getByName("127.0.0.1"), "Officejet", "printer.local");

        // Queuing only starts the fetch, and the identity fields stay unset until it completes, so
        // the test waits below for the serial.
        new PrinterQueue().addPrinter(found, null, "com.hpeprint.intent.action.SINGLE_PRINTER_FOUND");

        PreviewTestSupport.idleUntil(() -> found.getSerialID() != null);
        assertEquals("CN2AB3C4D5", found.getSerialID());
        assertEquals("CM749A", found.getProductNumber());
        assertEquals("Officejet Pro 8600", found.getMakeAndModel());
        assertEquals(Arrays.asList("a0:b3:cc:1d:2e:3f"), found.getMacAddress());
    }

    @Test
    public void theInkLevelTaskNamesTheLowCartridges() throws Exception {
        startPrinter();
        final AtomicReference<InkLevel> result = new AtomicReference<>();
        InkLevelTask task = new InkLevelTask();
        task.setCallback(result::set);

        task.execute(new String[]{"127.0.0.1"});

        PreviewTestSupport.idleUntil(() -> result.get() != null);
        // The result names low cartridges by colour. The black cartridge at 8 gives the set
        // {Black}, and the tricolor at 64 is absent.
        assertEquals(new HashSet<>(Arrays.asList("Black")), result.get().getInkLevel());
    }

    @Test
    public void theProductUsageGivesEachCartridgeLevel() throws Exception {
        startPrinter();
        DiscoverySession session = new DiscoverySession("127.0.0.1");
        // The discovery tree is read first to find where the product usage document lives. Its
        // resource URI is then fetched with the same session's client info.
        String usage = session.getSupportedTree(DiscoveryTreeFetcher.PRODUCT_USAGE_DYN_PATH).getResourceURI();

        List<Consumable> consumables = new ProductUsageDynFetcher(session.getClientInfo()).fetchProductUsageDyn(usage).getConsumables();

        // Consumables come back in the order the cartridges were added: black, then tricolor.
        assertEquals(2, consumables.size());
        Consumable black = consumables.get(0);
        assertTrue(black.isValid());
        assertTrue(black.isLowInkLevel());
        Consumable tricolor = consumables.get(1);
        assertTrue(tricolor.isTricolor());
        assertFalse(tricolor.isLowInkLevel());
    }

    @Test
    public void aFetcherKeepsAskingItsOwnPrinterAfterOneForAnotherPrinterIsMade() throws Exception {
        startPrinter();
        DiscoveryTreeFetcher fetcher = new DiscoveryTreeFetcher(new DiscoverySession("127.0.0.1").getClientInfo());
        new DiscoveryTreeFetcher(new DiscoverySession("127.0.0.2").getClientInfo());

        assertNotNull(fetcher.fetchDiscoveryTree());
    }

    @Test
    public void aPrinterThatDoesNotAnswerHasNoDiscoveryTreeAndNoLowInk() throws Exception {
        try {
            new ProductConfigFetcher(new DiscoverySession("127.0.0.1")).getProductConfig();
            fail("a printer that does not answer gave a product configuration");
        } catch (DiscoveryException expected) {
            assertNotNull(expected.getMessage());
        }

        final AtomicReference<InkLevel> result = new AtomicReference<>();
        InkLevelTask task = new InkLevelTask();
        task.setCallback(result::set);
        task.execute(new String[]{"127.0.0.1"});
        PreviewTestSupport.idleUntil(() -> result.get() != null);
        // The ink task still calls back when the printer does not answer, with nothing reported
        // low.
        assertFalse(result.get().isAnyInkOnLow());
    }
}
