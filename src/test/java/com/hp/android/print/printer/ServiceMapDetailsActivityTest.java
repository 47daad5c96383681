package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.printer.manager.CombinedPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceMapDetailsActivityTest {

    private static String text(ServiceMapDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aPrintLocationsDetailsAreShownAndItsTermsOpenFromThem() {
        CombinedPrinter location = PrintLocations.harbourPrint("once");
        Intent intent = new Intent().putExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED", location);
        ServiceMapDetailsActivity activity = Robolectric.buildActivity(ServiceMapDetailsActivity.class, intent)
                .setup().get();

        assertEquals("Harbour Print", text(activity, R.id.service_map_details_lbl_service_name));
        assertEquals("Harbour Print, pier 4", text(activity, R.id.service_map_details_lbl_service_display));
        assertEquals("At the harbour", text(activity, R.id.service_map_details_lbl_get_there));
        LinearLayout address = activity.findViewById(R.id.service_map_details_ctn_address);
        assertEquals(1, address.getChildCount());
        assertEquals("4 Pier Road", ((TextView) address.getChildAt(0)
                .findViewById(R.id.service_map_details_address_lbl_content)).getText().toString());

        View legal = activity.findViewById(R.id.service_map_details_ctn_legal);
        assertEquals(View.VISIBLE, legal.getVisibility());
        legal.performClick();

        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceDisclaimerActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("Harbour Print", ((CombinedPrinter) terms
                .getSerializableExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED")).getModel());
    }
}
