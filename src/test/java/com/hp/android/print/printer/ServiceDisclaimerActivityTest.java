/*
 * Tests of the terms screen shown before printing at a print location. Most tests build a print
 * request with printAt, start ServiceDisclaimerActivity on it through Robolectric, and then read
 * the labels or the next service and activity the activity started. The fixtures come from
 * PrintLocations.harbourPrint: "once" locations skip the screen after acceptance, while "always"
 * locations show it even then. One test runs PplDiscoveryService against a local directory server
 * to check when stored acceptance is kept or cleared. That test restores the app's stored
 * DirectoryList afterwards, because the stored list outlives the test.
 */
package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.job.JobPrintActivity;
import com.hp.android.print.printer.discovery.PplDiscoveryService;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.utils.ObjectStorage;
import com.hp.eprint.ppl.data.directory.DirectoryList;
import com.hp.eprint.ppl.data.directory.Disclaimer;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServiceDisclaimerActivityTest {

    /** A print request for a document at the print location. */
    private static Intent printAt(CombinedPrinter location) {
        // The list is typed ArrayList<Parcelable> because putParcelableArrayListExtra takes that
        // type, and one file URI is enough since the tests only check where the request goes.
        ArrayList<Parcelable> documents = new ArrayList<Parcelable>();
        documents.add(Uri.parse("file:///sdcard/Download/letter.pdf"));
        // The print activity started after agreeing is expected to carry this same action, so the
        // request passes through the terms screen unchanged.
        return new Intent("org.ralvino.intent.action.PRINT")
                .putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", documents)
                .putExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED", location);
    }

    @Test
    public void theLocationsTermsAreShownAndAgreeingPrintsThere() {
        // setup() takes the activity through create, start and resume, so the views exist and any
        // immediate forwarding has happened before the assertions read them.
        ServiceDisclaimerActivity activity = Robolectric.buildActivity(ServiceDisclaimerActivity.class,
                printAt(PrintLocations.harbourPrint("once"))).setup().get();

        assertEquals("Copy shops", ((TextView) activity.findViewById(R.id.service_disclaimer_lbl_action_bar_title)).getText().toString());
        assertEquals("Terms of use", ((TextView) activity.findViewById(R.id.service_disclaimer_lbl_disclaimer_title)).getText().toString());
        assertEquals("Documents are kept for 24 hours.",
                ((TextView) activity.findViewById(R.id.service_disclaimer_lbl_disclaimer_text)).getText().toString());

        activity.findViewById(R.id.service_disclaimer_btn_agree_and_print).performClick();

        // Other services may be started first, so the loop drains the started-service queue until
        // it reaches the directory update; if none is found, accepted ends as null and
        // assertNotNull fails.
        Intent accepted = shadowOf(activity).getNextStartedService();
        while (accepted != null && !PplDiscoveryService.ACTION_UPDATE_DIRECTORY.equals(accepted.getAction())) {
            accepted = shadowOf(activity).getNextStartedService();
        }
        assertNotNull(accepted);
        // The update is for directory "7", the same id locationService uses in the test below.
        assertEquals("7", accepted.getStringExtra("DIRECTORY_ID"));
        // Only after the service call is the print handed on to JobPrintActivity, with the
        // original print action.
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals(JobPrintActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("org.ralvino.intent.action.PRINT", print.getAction());
    }

    @Test
    public void everyOneOfTheLocationsTermsIsShown() {
        CombinedPrinter location = PrintLocations.harbourPrint("once");
        Disclaimer privacy = new Disclaimer();
        privacy.setTitle("Privacy");
        privacy.setText("Names are not kept.");
        // A second disclaimer is appended to the fixture's list. The title label still shows the
        // first one's title, while the text label must hold both the first text and the new title
        // and text.
        location.getDirectory().getDisclaimers().add(privacy);

        ServiceDisclaimerActivity activity = Robolectric.buildActivity(ServiceDisclaimerActivity.class,
                printAt(location)).setup().get();

        assertEquals("Terms of use", ((TextView) activity.findViewById(R.id.service_disclaimer_lbl_disclaimer_title)).getText().toString());
        String text = ((TextView) activity.findViewById(R.id.service_disclaimer_lbl_disclaimer_text)).getText().toString();
        assertTrue(text.contains("Documents are kept for 24 hours."));
        assertTrue(text.contains("Privacy"));
        assertTrue(text.contains("Names are not kept."));
    }

    /** Runs the print location discovery service with the action, for the directory "7". */
    private static void locationService(String action) {
        Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), PplDiscoveryService.class)
                .putExtra("DIRECTORY_ID", "7");
        Robolectric.buildIntentService(PplDiscoveryService.class, intent).create().handleIntent();
    }

    @Test
    public void termsAgreedToAreAskedForAgainOnlyOnceTheLocationChangesThem() throws Exception {
        // The stored list is read before anything changes it, so the finally block can put it
        // back.
        DirectoryList kept = ObjectStorage.load(DirectoryList.class);
        // The server listens on the port of the app's configured PPL stack URL, so the discovery
        // service's requests reach it.
        CloudServicesStandIn service = new CloudServicesStandIn(URI.create(AppConfig.getString(AppConfig.PPL_STACK_URL_KEY)).getPort());
        try {
            service.addDirectory("3", "Libraries");
            service.addDirectory("7", "Copy shops");
            SearchServiceMapsActivityTest.activateAccount(service);
            locationService("com.hpeprint.intent.action.RESET_PRINTER_DATA");
            // ACTION_UPDATE_DIRECTORY for "7" is the call that agreeing on the terms screen makes,
            // so after it directory 7's terms count as accepted, as the next check shows.
            locationService(PplDiscoveryService.ACTION_UPDATE_DIRECTORY);

            // the locations fetched again with the same terms: they stay agreed to
            locationService("com.hpeprint.intent.action.RESET_PRINTER_DATA");
            assertTrue(ObjectStorage.load(DirectoryList.class).get("7").isDisclaimersAccepted());

            // an earlier location changes its terms: these stay agreed to
            service.addDirectory("3", "Public libraries");
            locationService("com.hpeprint.intent.action.RESET_PRINTER_DATA");
            assertTrue(ObjectStorage.load(DirectoryList.class).get("7").isDisclaimersAccepted());

            // the terms, which name the directory, change
            service.addDirectory("7", "Copy and print shops");
            locationService("com.hpeprint.intent.action.RESET_PRINTER_DATA");
            // Renaming directory 7 changes its terms, so the next reset clears its acceptance,
            // whereas renaming directory 3 left it in place.
            assertFalse(ObjectStorage.load(DirectoryList.class).get("7").isDisclaimersAccepted());
        } finally {
            // The server is stopped before the stored list is restored.
            service.stop();
            // the app's files outlive the test: the stored locations are left as they were
            if (kept == null) {
                ObjectStorage.delete(DirectoryList.class);
            } else {
                ObjectStorage.save(kept, DirectoryList.class);
            }
        }
    }

    @Test
    public void termsAcceptedOnceAreNotShownAgain() {
        CombinedPrinter location = PrintLocations.harbourPrint("once");
        // With acceptance already set, the activity forwards straight to JobPrintActivity and
        // never lays out the terms view, so the title lookup returns null.
        location.getDirectory().setDisclaimersAccepted(true);

        ServiceDisclaimerActivity activity = Robolectric.buildActivity(ServiceDisclaimerActivity.class,
                printAt(location)).setup().get();

        assertEquals(JobPrintActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.service_disclaimer_lbl_disclaimer_title) == null);
    }

    @Test
    public void termsThatMustAlwaysBeShownAreShownThoughAccepted() {
        CombinedPrinter location = PrintLocations.harbourPrint("always");
        location.getDirectory().setDisclaimersAccepted(true);

        ServiceDisclaimerActivity activity = Robolectric.buildActivity(ServiceDisclaimerActivity.class,
                printAt(location)).setup().get();

        assertEquals("Terms of use", ((TextView) activity.findViewById(R.id.service_disclaimer_lbl_disclaimer_title)).getText().toString());
        // Terms that are always shown are still shown, but the note next to the agree button is
        // GONE.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.service_disclaimer_lbl_agree_and_print_note).getVisibility());
    }
}
