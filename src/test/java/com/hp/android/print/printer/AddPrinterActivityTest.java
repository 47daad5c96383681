package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.android.print.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddPrinterActivityTest {

    private static AddPrinterActivity typeAndAdd(String address) {
        AddPrinterActivity activity = Robolectric.buildActivity(AddPrinterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.add_printer_txt_search)).setText(address);
        ((TextView) activity.findViewById(R.id.add_printer_lbl_action_bar_add)).performClick();
        return activity;
    }

    @Test
    public void aMalformedAddressIsRefusedWithItsMessage() {
        AddPrinterActivity activity = typeAndAdd("printer at the office");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.cInvalidPrinterAddressError),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anEmptyAddressDoesNothing() {
        typeAndAdd("   ");

        assertNull(ShadowDialog.getLatestDialog());
    }
}
