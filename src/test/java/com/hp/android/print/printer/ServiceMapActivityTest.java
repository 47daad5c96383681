package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.hp.android.print.R;
import com.hp.android.print.printer.discovery.PplDiscoveryService;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrintCategory;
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
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.List;

/**
 * The map of print locations, as the print locations tab of the maps printer screen
 * (ServiceTabActivityGroup) starts it, on a device whose maps fragment delivers no map (no Google
 * Play services).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMapActivityTest {

    private CloudServicesStandIn service;

    @Before
    public void setUp() throws Exception {
        service = new CloudServicesStandIn(URI.create(AppConfig.getString(AppConfig.PPL_STACK_URL_KEY)).getPort());
        service.addDirectory("7", "Copy shops");
        service.addService("7", "22", "Harbour Print", "45.4", "-73.5");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void withoutAMapTheFoundPrintLocationsLeaveTheMapScreenOpenOnItsPlaceholder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the BLE scanner service is not bound here, so BLE discovery stays idle
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleDiscoveryService.class));
        SearchServiceMapsActivityTest.activateAccount(service);
        ServiceListActivityTest.placeDeviceNearTheHarbour(app);
        // the tab hands its map its own intent, pointed at the map (its LocalActivityManager can't
        // start child activities under Robolectric, so the map is started with that intent here)
        Intent tab = new Intent(app, ServiceTabActivityGroup.class);
        Intent intent = new Intent(tab).setComponent(new ComponentName(app, ServiceMapActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ActivityController<ServiceMapActivity> controller = Robolectric.buildActivity(ServiceMapActivity.class, intent);
        ServiceMapActivity map = controller.setup().get();
        ActivityTracker.onCreate(map);

        // the print locations the discovery manager hands the map it observes
        Intent find = new Intent("org.ralvino.intent.action.FIND_PRINTER")
                .addCategory("com.hpeprint.intent.category.PPL").setClass(app, PplDiscoveryService.class);
        Robolectric.buildIntentService(PplDiscoveryService.class, find).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        List<CombinedPrinter> found = DiscoveryManager.getInstance().getPrinterList().getPrinters(PrintCategory.PPL);
        assertEquals(1, found.size());
        assertEquals("Harbour Print", found.get(0).getModel());
        // back in front, the map is told the whole list again
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment mapFragment = map.getSupportFragmentManager().findFragmentById(R.id.serviceMapView);
        assertTrue(mapFragment.isVisible());
        assertFalse(map.isFinishing());
    }
}
