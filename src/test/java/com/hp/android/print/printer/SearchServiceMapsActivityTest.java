/*
 * Tests the keyword search for print locations in SearchServiceMapsActivity against a local print
 * location service, filled with one directory holding two services. The flow runs in order:
 * activate an account, type keywords, click search, pick the search intent out of the started
 * services, and run PplDiscoveryService on it synchronously. The main looper is then idled so the
 * results reach the list, and the single match is clicked. activateAccount is static and
 * package-visible so other tests in this package can reuse it.
 */
package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.printer.discovery.PplDiscoveryService;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.eprint.cloud.api.RegistrationClient;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

/**
 * Public print locations searched by keyword, against the loopback print location service the
 * app's setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchServiceMapsActivityTest {

    private static final String EMAIL = "sam@example.com";

    private CloudServicesStandIn service;

    @Before
    public void setUp() throws Exception {
        // Only the port is taken from the configured URL, so the service listens where the app's
        // client will connect.
        service = new CloudServicesStandIn(URI.create(AppConfig.getString(AppConfig.PPL_STACK_URL_KEY)).getPort());
        service.addDirectory("7", "Copy shops");
        // Both services share directory id "7". Only one of the two names contains the search
        // keyword, which is why the list later holds exactly one item.
        service.addService("7", "21", "Main Street Copies", "45.5", "-73.6");
        service.addService("7", "22", "Harbour Print", "45.4", "-73.5");
    }

    @After
    public void tearDown() {
        // Stopping releases the port, so the next test's setUp can bind it again.
        service.stop();
    }

    /** An app account activated with the mailed code, as the PIN screen leaves it. */
    static void activateAccount(CloudServicesStandIn service) {
        // The steps must run in this order: the code is mailed, read back from the service, set as
        // the verifier, and only then checked by verifyPin.
        EprintAccountDataStore account = EprintAccounts.createAccount(RuntimeEnvironment.getApplication(), EMAIL);
        new RegistrationClient(account).sendVerificationEmail(EMAIL);
        account.setVerifier(service.mailedCode(EMAIL));
        new RegistrationClient(account).verifyPin();
        account.setRegisteredUnified(true);
    }

    @Test
    public void keywordsFindAPrintLocationAndChoosingItSelectsIt() {
        activateAccount(service);
        // The account is activated before setup() runs the activity's lifecycle, so the search
        // form appears and not the activation prompt.
        SearchServiceMapsActivity activity = Robolectric.buildActivity(SearchServiceMapsActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.search_service_txt_keywords)).setText(" harbour ");
        activity.findViewById(R.id.search_service_text_search_button).performClick();
        Intent search = shadowOf(activity).getNextStartedService();
        // The activity may start other services first, and this loop skips them. If none matches,
        // search ends up null and the next line throws NullPointerException.
        while (search != null && !PplDiscoveryService.ACTION_FIND_SERVICE_BY_KEYWORDS.equals(search.getAction())) {
            search = shadowOf(activity).getNextStartedService();
        }
        assertEquals("harbour", search.getStringExtra(PplDiscoveryService.EXTRA_SERVICE_SEARCH_KEYWORDS));
        // handleIntent runs the intent service's work on the test thread, so the lookup against
        // the local service finishes before the next line.
        Robolectric.buildIntentService(PplDiscoveryService.class, search).create().handleIntent();
        // The results are delivered through the main looper, so the list's adapter is empty until
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.search_service_lst_services);
        // Lowercase "harbour" matching "Harbour Print" means the assertion expects a match that
        // ignores case.
        assertEquals(1, list.getAdapter().getCount());
        CombinedPrinter found = (CombinedPrinter) list.getAdapter().getItem(0);
        assertEquals("Harbour Print", found.getModel());
        assertEquals("Copy shops", found.getDirectory().getName());

        // populateItems creates the item views so that performItemClick has a row to click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);

        assertTrue(found.isSamePrinter(PrintersManager.getInstance().getCurrentPrinter()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
