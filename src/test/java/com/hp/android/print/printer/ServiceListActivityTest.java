/*
 * Checks the print locations list end to end against a local cloud services server. setUp starts
 * that server on the port of the configured PPL stack URL and gives it one directory holding one
 * location. The test then activates an account on it, places the device near that location, runs
 * PplDiscoveryService once by hand, and reads and clicks the list. tearDown stops the server after
 * every test, because each test reuses the same fixed port. placeDeviceNearTheHarbour sets the
 * last known fix in two location managers, since the location helper may hold one from an earlier
 * application.
 */
package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.hp.android.print.R;
import com.hp.android.print.printer.discovery.PplDiscoveryService;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.GeoLocationHelper;
import com.hp.blediscover.BleDiscoveryService;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.eprint.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;

/**
 * The print locations tab lists the public print locations near the device, found through the
 * loopback print location service the app's setting points at, and choosing one selects it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceListActivityTest {

    private CloudServicesStandIn service;

    @Before
    public void setUp() throws Exception {
        // The server takes the port of the configured URL, so the app reaches it without any
        // change to its settings; a URL with no explicit port would give -1 from getPort.
        service = new CloudServicesStandIn(URI.create(AppConfig.getString(AppConfig.PPL_STACK_URL_KEY)).getPort());
        service.addDirectory("7", "Copy shops");
        // The location sits in directory "7" at 45.4, -73.5; the device fix set below lies 0.01°
        // north and 0.02° west of it, roughly 1.9 km away.
        service.addService("7", "22", "Harbour Print", "45.4", "-73.5");
    }

    @After
    public void tearDown() {
        // Stopped after every test, because the next test opens a server on the same port.
        service.stop();
    }

    /** The device's last known place, a little way from the harbour's print location. */
    static void placeDeviceNearTheHarbour(Application app) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.41);
        here.setLongitude(-73.52);
        // The application's own location manager gets the fix, as the list screen reads it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // the location helper keeps the location service of the application it was loaded with,
        // which an earlier test of this JVM may have made: it knows the same place
        Field helperLocations = GeoLocationHelper.class.getDeclaredField("sLocationManager");
        // The field is private and static, so it is read with a null receiver once access checks
        // are lifted; renaming it makes getDeclaredField throw NoSuchFieldException.
        helperLocations.setAccessible(true);
        shadowOf((LocationManager) helperLocations.get(null)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void nearbyPrintLocationsAreListedAndChoosingOneSelectsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the BLE scanner service is not bound here, so BLE discovery stays idle
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleDiscoveryService.class));
        SearchServiceMapsActivityTest.activateAccount(service);
        placeDeviceNearTheHarbour(app);
        // setup() takes the activity through create, start and resume, so the list is on screen
        // before any location has been found.
        ServiceListActivity activity = Robolectric.buildActivity(ServiceListActivity.class).setup().get();
        // the printers screen the tab is opened in counts the app as open
        ActivityTracker.onCreate(activity);

        // the search the discovery manager starts once it finds the internet reachable
        Intent find = new Intent("org.ralvino.intent.action.FIND_PRINTER")
                .addCategory("com.hpeprint.intent.category.PPL").setClass(app, PplDiscoveryService.class);
        // Runs the search on this thread by delivering the intent to the service's handler
        // directly, instead of having the platform start the service.
        Robolectric.buildIntentService(PplDiscoveryService.class, find).create().handleIntent();
        // Results are posted to the main looper; idling it delivers them to the list before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.serviceList);
        // Exactly one row, for the one location the server holds.
        assertEquals(1, list.getAdapter().getCount());
        CombinedPrinter shown = (CombinedPrinter) list.getItemAtPosition(0);
        assertEquals("Harbour Print", shown.getModel());

        // Robolectric lays out no row views until populateItems, and the click below needs the row
        // view at position 0.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);

        // isSamePrinter is used instead of equality, so the check does not depend on the manager
        // holding the very object shown in the list.
        assertTrue(shown.isSamePrinter(PrintersManager.getInstance().getCurrentPrinter()));
    }
}
