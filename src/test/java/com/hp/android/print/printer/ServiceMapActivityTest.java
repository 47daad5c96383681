/*
 * Drives the map flow through a PrinterPickerTest instance that this class owns: it reuses that
 * class's setUp and tearDown, its helper that opens the picker on nearby locations, and its return
 * to the preview. The test starts an online location through harbourPrintOnline, then goes from
 * the picker's Map button to the marker, the balloon, the details, the legal terms and back. At
 * the end it checks that the preview now shows the chosen location. All the TabScreens shadows are
 * named in @Config so that the picker's tabs and the locations' group create real embedded
 * activities that getCurrentActivity can reach.
 */
package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;
import com.hp.android.print.welcome.StartProgram;
import com.hp.eprint.standin.CloudServicesStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The map of print locations in the maps printer picker, opened as a user opens it: from a PDF's
 * preview, its printer row, the locations tab and its Map button (the picker as
 * {@link PrinterPickerTest} opens it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWifiP2pPeers.class, TabScreens.EmbeddedActivity.class, TabScreens.FrameworkActivityGroup.class,
        TabScreens.FrameworkTabActivity.class, TabScreens.FrameworkTabHost.class, TabScreens.FrameworkTabSpec.class,
        TabScreens.TabActivities.class, TabScreens.SupportActivity.class, TabScreens.SupportFragmentActivity.class})
public class ServiceMapActivityTest {

    // This is a plain instance, not a JUnit rule, so its setUp and tearDown run only because the
    // methods below call them; its preview field is read after backToPreview.
    private final PrinterPickerTest pickerTests = new PrinterPickerTest();

    @Before
    public void setUp() throws Exception {
        pickerTests.setUp();
    }

    @After
    public void tearDown() throws Exception {
        pickerTests.tearDown();
    }

    static String text(Activity activity, int id) {
        // A missing view gives a NullPointerException here, and a view that is not a TextView
        // gives a ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aPrintLocationsMarkerOpensItsDetailsAndTermsWhereChoosingItMakesItThePreviewsPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The returned server has to be stopped even when an assertion fails, so the body runs
        // inside try/finally.
        CloudServicesStandIn locations = PrinterPickerTest.harbourPrintOnline(app);
        try {
            PrintersActivity picker = pickerTests.mapsPickerOnNearbyLocations(app);
            StartProgram.tap(picker.findViewById(R.id.actionBarServiceMapButton));
            // The picker's current tab is a ServiceTabActivityGroup, and that group's own current
            // child is the screen the Map button switched to; this two-level lookup works only
            // through the TabActivities shadow.
            Activity map = ((ServiceTabActivityGroup) picker.getCurrentActivity()).getCurrentActivity();
            assertTrue(map instanceof ServiceMapActivity);

            // the location's marker opens its balloon, with its name and address
            ArrayList<View> marker = new ArrayList<View>();
            // Markers are looked up by their text anywhere in the map's window, so one match means
            // one marker for the one location.
            map.getWindow().getDecorView().findViewsWithText(marker, "Harbour Print", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, marker.size());
            StartProgram.tap(marker.get(0));
            assertEquals("Harbour Print", text(map, R.id.balloon_item_title));
            assertEquals("4 Pier Road", text(map, R.id.ballon_second_address));

            // the balloon (its layout in the frame that caps its width) opens the location's details,
            // whose Legal shows the directory's terms
            StartProgram.tap((View) map.findViewById(R.id.balloon_item_title).getParent().getParent());
            // The map only records the details intent, and that recorded intent is passed to
            // StartProgram.startActivity to get the details screen.
            Activity details = StartProgram.startActivity(shadowOf(map).getNextStartedActivity());
            assertEquals("Harbour Print", text(details, R.id.service_map_details_lbl_service_name));
            LinearLayout address = details.findViewById(R.id.service_map_details_ctn_address);
            // Each address line is its own child row, and the street is in the first one.
            assertEquals("4 Pier Road", ((TextView) address.getChildAt(0)
                    .findViewById(R.id.service_map_details_address_lbl_content)).getText().toString());
            StartProgram.tap(details.findViewById(R.id.service_map_details_ctn_legal));
            // The terms screen is reached the same way, from the intent the details screen
            // recorded.
            Activity terms = StartProgram.startActivity(shadowOf(details).getNextStartedActivity());
            assertEquals("Copy shops", text(terms, R.id.service_disclaimer_lbl_action_bar_title));
            assertEquals("Documents sent to Copy shops are deleted 24 hours after printing.",
                    text(terms, R.id.service_disclaimer_lbl_disclaimer_text));

            // back on the details, the location's basic info chooses it for the preview
            terms.onBackPressed();
            // Choosing the location finishes both the details screen and the picker, as the two
            // assertions check.
            StartProgram.tap(details.findViewById(R.id.service_map_details_ctn_service_basic_info));
            assertTrue(details.isFinishing());
            assertTrue(picker.isFinishing());
            // backToPreview hands the picker's result back to the preview, whose model label is
            // then read.
            pickerTests.backToPreview(shadowOf((Activity) picker));
            assertEquals("Harbour Print", text(pickerTests.preview, R.id.printer_view_lbl_model));
        } finally {
            locations.stop();
        }
    }
}
