/*
 * Drives AddEprinterManuallyActivity through Robolectric: a user types an address and taps add,
 * and the activity either returns the printer it found or shows a not-found message. setUp serves
 * a printer directory over HTTP on loopback and stores its URL under the service-URL preference,
 * so the activity's lookups reach it. waitFor idles the main looper until a condition holds,
 * letting results posted back to it run. A successful lookup must also store the printer, which
 * the first test reads back by serial number.
 */
package com.hp.eprint.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.android.print.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AddEprinterManuallyActivityTest {
    private HttpServer directory;

    /** The ePrint printer directory on loopback: it knows one host name. */
    @Before
    public void setUp() throws Exception {
        directory = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Only the exact query hostname=officejet.example.com is known and gets a 200 with one
        // printer; every other query gets a 404 with an error body.
        directory.createContext("/printers", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean known = "hostname=officejet.example.com".equals(query);
            byte[] body = (known
                    ? "<Printers><Printer><PrinterID>p-42</PrinterID><SerialNumber>CN123</SerialNumber>"
                            + "<EmailAddress>oj@eprint.example.com</EmailAddress>"
                            + "<PrinterMakeAndModel>Officejet 6500</PrinterMakeAndModel></Printer></Printers>"
                    : "<Error>not found</Error>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        directory.start();
        // Port 0 above lets the system choose a free port, so the URL is built from the port
        // actually bound.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PrinterService.SERVICE_URL_KEY, "http://127.0.0.1:" + directory.getAddress().getPort())
                .commit();
    }

    @After
    public void tearDown() {
        directory.stop(0);
    }

    /**
     * Gives up silently after ten seconds; the assertions that follow then report the failure.
     */
    private static void waitFor(Activity activity, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static AddEprinterManuallyActivity enter(String address) {
        AddEprinterManuallyActivity activity = Robolectric.buildActivity(AddEprinterManuallyActivity.class).setup().get();
        Button add = activity.findViewById(R.id.addManuallyAddButton);
        // The add button is enabled only once the address field holds text.
        assertFalse(add.isEnabled());
        ((EditText) activity.findViewById(R.id.addManuallyEdit)).setText(address);
        assertTrue(add.isEnabled());
        add.performClick();
        return activity;
    }

    @Test
    public void addsTheCloudPrinterFoundAtTheAddress() throws Exception {
        AddEprinterManuallyActivity activity = enter("officejet.example.com");
        waitFor(activity, activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The printer comes back in the result intent under "_PRINTER", carrying the email from
        // the directory reply.
        Printer printer = shadowOf(activity).getResultIntent().getParcelableExtra("_PRINTER");
        assertEquals("oj@eprint.example.com", printer.email);
        // The store must be opened before the lookup and closed afterwards, even when an assertion
        // fails.
        PrinterStore store = Printer.getPrinterStore(activity);
        assertTrue(store.open());
        try {
            Printer stored = store.findBySerialNumber("CN123");
            assertNotNull(stored);
            // The printer ID and the serial number come from the same directory entry.
            assertEquals("p-42", stored.printerId);
        } finally {
            store.close();
        }
    }

    @Test
    public void aMalformedAddressShowsTheNotFoundMessage() throws Exception {
        AddEprinterManuallyActivity activity = enter("not a host/name");
        // A progress dialog may show while the lookup runs, so the wait is for a showing dialog of
        // another kind.
        waitFor(activity, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.addManuallyNotFound), message.getText().toString());
        // On failure, the activity stays open so the user can correct the address.
        assertFalse(activity.isFinishing());
    }
}
