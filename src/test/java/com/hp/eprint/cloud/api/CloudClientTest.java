/*
 * Tests the registration, printer-listing and status clients against a CloudServicesStandIn bound
 * to the port of the configured service URL. setUp starts that server and creates a fresh account.
 * activate() runs the two-step sign-up the tests rely on: request a verification email, read the
 * code the server recorded for that address, store it as the verifier, then verify it. Printer
 * queries only work after activation, and the server is stopped after each test.
 */
package com.hp.eprint.cloud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.eprint.cloud.SolStackClient;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.cloud.service.tokens.PinResult;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.standin.CloudServicesStandIn;

import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud print service clients: activation tokens, the account's printers and the service
 * status, against the loopback stand-in that the app's service setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {

    private static final String EMAIL = "kim@example.com";

    private CloudServicesStandIn cloud;
    private EprintAccountDataStore account;

    @Before
    public void setUp() throws Exception {
        // The server is bound to the port of SolStackClient's URL so that the clients reach it.
        cloud = new CloudServicesStandIn(URI.create(SolStackClient.getSolStackUrl()).getPort());
        account = EprintAccounts.createAccount(RuntimeEnvironment.getApplication(), EMAIL);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private void activate() {
        assertTrue(new RegistrationClient(account).sendVerificationEmail(EMAIL));
        // The code is read from the server's record of the mailed message, not from any mailbox.
        account.setVerifier(cloud.mailedCode(EMAIL));
        assertEquals(PinResult.OK, new RegistrationClient(account).verifyPin());
    }

    @Test
    public void activatedAccountListsItsPrinters() {
        String id = cloud.addCloudPrinter(EMAIL, "office@print.example", "Office", "Deskjet 3700");
        // This printer belongs to another account, so the listing below must leave it out.
        cloud.addCloudPrinter("other@example.com", "home@print.example", "Home", "Envy 5000");
        activate();
        assertTrue(cloud.isActivated(EMAIL));

        List<CloudPrinter> printers = new PrinterService(account).getPrinters(true);

        assertEquals(1, printers.size());
        CloudPrinter printer = printers.get(0);
        assertEquals(id, printer.getId());
        assertEquals("Office", printer.getName());
        assertEquals("office@print.example", printer.getEmailAddress());
        // The capabilities the server reports for the added model are parsed into color and duplex
        // options.
        assertTrue(printer.getPrinterCapabilities().getColorModes().contains(ColorMode.GREY_K));
        assertTrue(printer.getPrinterCapabilities().getCapabilities(false).getSidesDuplexes().contains(DuplexMode.BOOK));

        CloudPrinter byEmail = new PrinterService(account).getPrinterByEmail("office@print.example");
        assertNotNull(byEmail);
        assertEquals("Office", byEmail.getName());
        // Lookup by email covers only the account's own printers, so the other account's address
        // gives null.
        assertNull(new PrinterService(account).getPrinterByEmail("home@print.example"));
    }

    @Test
    public void wrongCodeIsAnInvalidPin() {
        assertTrue(new RegistrationClient(account).sendVerificationEmail(EMAIL));
        String code = cloud.mailedCode(EMAIL);
        // Flips the first digit so the code always differs: "4821" becomes "0821", and "0821"
        // becomes "1821".
        account.setVerifier(code.startsWith("0") ? "1" + code.substring(1) : "0" + code.substring(1));

        assertEquals(PinResult.INVALID_PIN, new RegistrationClient(account).verifyPin());
        assertFalse(cloud.isActivated(EMAIL));
        // Without activation, the printer list comes back empty.
        assertTrue(new PrinterService(account).getPrinters(false).isEmpty());
    }

    @Test
    public void offlineDeviceSendsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the client sends nothing: the server records no code, and
        // verification ends as UNKNOWN rather than INVALID_PIN.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertFalse(new RegistrationClient(account).sendVerificationEmail(EMAIL));
        assertNull(cloud.mailedCode(EMAIL));
        assertEquals(PinResult.UNKNOWN, new RegistrationClient(account).verifyPin());
    }

    @Test
    public void serviceStatusIsTheVersionReply() throws Exception {
        assertEquals(200, new StatusClient(account).getVersionStatus());
        cloud.stop();
        // Once the server is stopped, the client reports 404.
        assertEquals(404, new StatusClient(account).getVersionStatus());
        // A new instance on a free port gives tearDown a running server to stop.
        cloud = new CloudServicesStandIn(0);
    }
}
