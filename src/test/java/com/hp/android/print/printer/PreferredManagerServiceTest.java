/*
 * Tests the preferred-printer service by building cloud printer extras and passing each action
 * straight to the service's intent handler, then checking what was stored. A reset before each
 * test clears the stored data so every test starts empty. The tests cover add followed by remove,
 * adding twice, and tapping a preferred printer in the list screen once cloud discovery reports
 * it. That tap must finish the screen with RESULT_OK and the printer's model.
 */
package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.hp.android.print.R;

import com.hp.android.print.utils.StorageManager;
import com.hp.blediscover.BleDiscoveryService;
import com.hp.eprint.cloud.data.printer.CloudPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferredManagerServiceTest {

    private static Bundle cloudPrinter(String id, String email) {
        Bundle traits = new Bundle();
        traits.putString(CloudPrinter.EXTRA_PRINTER_EMAIL, email);
        Bundle printer = new Bundle();
        printer.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", "com.hpeprint.intent.category.CLOUD");
        printer.putParcelable("org.ralvino.intent.extra.PRINTER", Uri.parse("cloud://" + id));
        printer.putString("org.ralvino.intent.extra.PRINTER_MODEL", "HP OfficeJet 6950");
        printer.putBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE", traits);
        return printer;
    }

    private static void send(String action, Bundle printer) {
        Intent intent = new Intent(action).putExtras(printer);
        // handleIntent runs the service's handler on the calling thread, so the stored list has
        // changed by the time send returns; each call builds a new service instance.
        Robolectric.buildIntentService(PreferredManagerService.class, intent).create().handleIntent();
    }

    @Before
    public void resetStoredList() {
        // Entries kept in the stored file by an earlier test would otherwise change the counts.
        send("com.hpeprint.intent.action.RESET_PRINTER_DATA", new Bundle());
    }

    @Test
    public void aPreferredPrinterIsStoredUntilItIsRemoved() {
        Bundle printer = cloudPrinter("office-6950", "office6950@hpeprint.example");

        send("com.hpeprint.intent.action.ADD_PREFERRED_PRINTER", printer);

        // read back from the stored file, as after a restart
        PreferredList stored = StorageManager.retrieve(PreferredList.class);
        // retrieve reads the stored file, so a size of 1 shows the add was written out.
        assertEquals(1, stored.getCloudPrinters().size());
        assertEquals("office6950@hpeprint.example", stored.getCloudPrinters().get(0).getEmailAddress());

        // Removal gets the same extras as the add, so it must find the entry from them.
        send("com.hpeprint.intent.action.REMOVE_PREFERRED_PRINTER", printer);

        assertTrue(StorageManager.retrieve(PreferredList.class).getCloudPrinters().isEmpty());
    }

    @Test
    public void addingThePrinterAgainKeepsOneEntry() {
        Bundle printer = cloudPrinter("lobby-m479", "lobby@hpeprint.example");

        send("com.hpeprint.intent.action.ADD_PREFERRED_PRINTER", printer);
        // The second add, with the same id and e-mail, must leave the count at 1.
        send("com.hpeprint.intent.action.ADD_PREFERRED_PRINTER", printer);

        // Here the list is read through the service's static accessor instead of the file.
        assertEquals(1, PreferredManagerService.getPreferredList().getCloudPrinters().size());
    }

    @Test
    public void aPreferredPrinterTappedInTheListIsHandedBackToTheScreenThatOpenedIt() {
        Bundle printer = cloudPrinter("office-6950", "office6950@hpeprint.example");
        send("com.hpeprint.intent.action.ADD_PREFERRED_PRINTER", printer);
        // the BLE scanner service is not bound here, so BLE discovery stays idle
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleDiscoveryService.class));
        PreferredListActivity screen = Robolectric.buildActivity(PreferredListActivity.class).setup().get();

        // the cloud discovery finds it, so its row can be chosen
        screen.sendBroadcast(new Intent("org.ralvino.intent.action.PRINTER_FOUND")
                .addCategory("com.hpeprint.intent.category.CLOUD").putExtras(printer));
        // Delivers the found broadcast so that the preferred row becomes choosable before the
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.preferred_list_lst_printers);
        // Rows are laid out first so that the click at position 0 has a view to act on.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The model in the result comes from the extras the printer was added and found with.
        assertEquals("HP OfficeJet 6950", shadowOf(screen).getResultIntent().getStringExtra("org.ralvino.intent.extra.PRINTER_MODEL"));
    }
}
