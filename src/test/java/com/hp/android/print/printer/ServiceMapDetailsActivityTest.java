package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.printer.discovery.PplDiscoveryService;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.welcome.StartProgram;
import com.hp.blediscover.BleDiscoveryService;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;

/**
 * The details of a print location found near the device through the loopback print location
 * service, opened with the intent the map opens them with for a tapped location.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMapDetailsActivityTest {

    private CloudServicesStandIn service;

    @Before
    public void setUp() throws Exception {
        service = new CloudServicesStandIn(URI.create(AppConfig.getString(AppConfig.PPL_STACK_URL_KEY)).getPort());
        service.addDirectory("7", "Copy shops");
        service.addService("7", "22", "Harbour Print", "4 Pier Road", "45.4", "-73.5");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aFoundPrintLocationsDetailsShowItsAddressAndItsTermsOpenFromThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleDiscoveryService.class));
        SearchServiceMapsActivityTest.activateAccount(service);
        ServiceListActivityTest.placeDeviceNearTheHarbour(app);
        // the print locations near the device, which the discovery manager (made anew, as in a
        // fresh process) hands the map
        ReflectionHelpers.setStaticField(DiscoveryManager.class, "instance", null);
        Intent find = new Intent("org.ralvino.intent.action.FIND_PRINTER")
                .addCategory("com.hpeprint.intent.category.PPL").setClass(app, PplDiscoveryService.class);
        Robolectric.buildIntentService(PplDiscoveryService.class, find).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        CombinedPrinter location = DiscoveryManager.getInstance().getPrinterList().getPrinters(PrintCategory.PPL).get(0);

        ServiceMapDetailsActivity activity = Robolectric.buildActivity(ServiceMapDetailsActivity.class, new Intent(app,
                ServiceMapDetailsActivity.class).putExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED", location)).setup().get();

        assertEquals("Harbour Print", text(activity, R.id.service_map_details_lbl_service_name));
        assertEquals(activity.getString(R.string.cGetThere), text(activity, R.id.service_map_details_lbl_get_there));
        LinearLayout address = activity.findViewById(R.id.service_map_details_ctn_address);
        assertEquals(1, address.getChildCount());
        assertEquals("4 Pier Road", ((TextView) address.getChildAt(0)
                .findViewById(R.id.service_map_details_address_lbl_content)).getText().toString());

        View legal = activity.findViewById(R.id.service_map_details_ctn_legal);
        assertEquals(View.VISIBLE, legal.getVisibility());
        legal.performClick();

        Intent termsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceDisclaimerActivity.class.getName(), termsIntent.getComponent().getClassName());
        ServiceDisclaimerActivity terms = (ServiceDisclaimerActivity) StartProgram.startActivity(termsIntent);
        assertEquals("Copy shops", text(terms, R.id.service_disclaimer_lbl_action_bar_title));
        assertEquals("Terms of use", text(terms, R.id.service_disclaimer_lbl_disclaimer_title));
        assertEquals("Documents sent to Copy shops are deleted 24 hours after printing.",
                text(terms, R.id.service_disclaimer_lbl_disclaimer_text));
    }
}
