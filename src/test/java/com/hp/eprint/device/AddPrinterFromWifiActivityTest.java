/*
 * Runs AddPrinterFromWifiActivity against a printer set up on loopback: a PrinterStandIn SNMP
 * agent answers the beacon, and an HTTP server serves both the printer's ePrint config and its
 * directory entry. Preferences redirect the discovery address, SNMP port, printer HTTP port and
 * service URL to these local servers before the activity is built. The test waits for the list to
 * show the printer, taps it, and checks that the activity returns the printer built from the
 * directory reply.
 */
package com.hp.eprint.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.hp.eprint.standin.printer.PrinterStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AddPrinterFromWifiActivityTest {
    private PrinterStandIn agent;
    private HttpServer web;

    @After
    public void tearDown() {
        if (agent != null) {
            agent.close();
        }
        if (web != null) {
            web.stop(0);
        }
    }

    /**
     * Sends the status and a UTF-8 body with its exact length, then closes the body so the
     * exchange ends.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Polls every 20 ms for up to 15 seconds, idling the main looper so results posted to it are
     * handled; it returns silently on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void listsTheBeaconingPrinterFoundOnWifiAndAddsIt() throws Exception {
        // the printer on this machine: its SNMP agent, its web server, and the ePrint directory
        Map<String, Object> mib = new LinkedHashMap<>();
        // These are the values the agent returns for each object; the test relies only on the
        // printer being listed as a result.
        mib.put("1.3.6.1.2.1.1.5.0", "NPI3F2A1B");
        mib.put("1.3.6.1.2.1.25.3.2.1.5.1", 2);
        mib.put("1.3.6.1.2.1.25.3.5.1.1.1", 3);
        mib.put("1.3.6.1.2.1.25.3.5.1.2.1", new byte[] { 0 });
        mib.put("1.3.6.1.4.1.11.2.3.9.1.1.7.0", "MFG:HP;MDL:Officejet Pro 8600;CMD:PCL3GUI;");
        agent = new PrinterStandIn().putSnmp(mib).start();
        web = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // The printer ID in this config is the path segment the directory request below uses, so
        // both must say pid-77.
        web.createContext("/ePrint/ePrintConfigDyn.xml",
                exchange -> reply(exchange, 200, "<ePrintConfigDyn><PrinterID>pid-77</PrinterID></ePrintConfigDyn>"));
        web.createContext("/directory/printers/pid-77", exchange -> reply(exchange, 200,
                "<Printer><PrinterID>pid-77</PrinterID><SerialNumber>CN777</SerialNumber>"
                        + "<EmailAddress>pro8600@eprint.example.com</EmailAddress></Printer>"));
        web.start();
        int httpPort = web.getAddress().getPort();
        // All four values are stored before buildActivity, so they are in place from the moment
        // the activity is set up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(BeaconingHelper.DISCOVERY_ADDRESS_KEY, "127.0.0.1")
                .putString(BeaconingHelper.SNMP_PORT_KEY, String.valueOf(agent.getSnmpPort()))
                .putString(HttpFetcher.PRINTER_HTTP_PORT_KEY, String.valueOf(httpPort))
                .putString(PrinterService.SERVICE_URL_KEY, "http://127.0.0.1:" + httpPort + "/directory")
                .commit();

        AddPrinterFromWifiActivity activity = Robolectric.buildActivity(AddPrinterFromWifiActivity.class).setup().get();
        waitFor(() -> activity.printerAdapter.getCount() > 0);

        assertEquals(1, activity.printerAdapter.getCount());
        // The list shows each printer by the printer ID from the config reply.
        assertEquals("pid-77", activity.printerAdapter.getItem(0).toString());

        // Position 0 picks the only listed printer.
        activity.onItemClick(activity.getListView(), null, 0, 0);
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Printer added = shadowOf(activity).getResultIntent().getParcelableExtra("_PRINTER");
        assertEquals("pro8600@eprint.example.com", added.email);
        // The email and serial number come from the directory entry, not from SNMP.
        assertEquals("CN777", added.serialNumber);
    }
}
