package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.hp.android.print.R;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.blediscover.BleDiscoveryService;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.utils.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class AllListActivityTest {

    /** What the local discovery service broadcasts for a printer it found and asked for its capabilities. */
    static Intent printerFound(String model) throws Exception {
        LocalPrinter printer = new LocalPrinter(InetAddress.getByName("127.0.0.1"), model, "officejet.local");
        printer.setCapabilities(new PrinterCapabilities());
        printer.setStatus(PrinterStatus.ONLINE);
        return new Intent("org.ralvino.intent.action.PRINTER_FOUND").putExtras(printer.getIntentBundle());
    }

    @Test
    public void aDiscoveredPrinterIsListedAndChoosingItSelectsIt() throws Exception {
        // the BLE scanner service is not bound here, so BLE discovery stays idle
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleDiscoveryService.class));
        AllListActivity activity = Robolectric.buildActivity(AllListActivity.class).setup().get();
        // the screen the list is opened from (home or preview) counts the app as open
        ActivityTracker.onCreate(activity);

        activity.sendBroadcast(printerFound("HP OfficeJet Pro 8710"));
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.allList);
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        CombinedPrinter shown = (CombinedPrinter) list.getItemAtPosition(0);
        assertEquals("HP OfficeJet Pro 8710", shown.getModel());

        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);

        assertTrue(shown.isSamePrinter(PrintersManager.getInstance().getCurrentPrinter()));
        assertTrue(activity.isFinishing());
    }
}
