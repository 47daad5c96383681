/*
 * Checks how SupplyLevelsView and SupplyLevelBar lay out supply levels. The first test loads
 * supplies over IPP from a PrinterStandIn with three markers, reached through the
 * com.hp.esupplies.ipp.port property, pumps the main looper until the loader reports, then hands
 * the state to a view and inspects its rows. The second test attaches a bare bar to an activity
 * and compares its height before and after level info arrives. tearDown closes the printer and
 * clears the property.
 */
package com.hp.esupplies.supplyState.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TableRow;
import android.widget.TextView;

import com.hp.eprint.standin.printer.PrinterStandIn;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SuppliesStateLoader;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupplyLevelsViewTest {
    /**
     * Only the first test sets it, so tearDown checks for null.
     */
    private PrinterStandIn printer;

    @After
    public void tearDown() {
        if (printer != null) {
            printer.close();
        }
        System.clearProperty("com.hp.esupplies.ipp.port");
    }

    @Test
    public void showsARowWithALevelBarForEachInkThePrinterReports() throws Exception {
        // Each marker gives a name, type, colour and level; the print head has type "other" and
        // colour "none".
        printer = new PrinterStandIn()
                .addMarker("black ink", "inkCartridge", "#000000", 60)
                .addMarker("cyan ink", "inkCartridge", "#00FFFF", 25)
                .addMarker("print head", "other", "none", 100)
                .start();
        System.setProperty("com.hp.esupplies.ipp.port", String.valueOf(printer.getIppPort()));

        // A null entry marks a failure callback, so assertNotNull below tells failure apart from a
        // timeout.
        final List<SuppliesState> loaded = new ArrayList<>();
        SuppliesStateLoader loader = new SuppliesStateLoader();
        loader.setEventListener(new SuppliesStateLoader.ILoadingEventListener() {
            @Override
            public void suppliesStateLoaderDidFinishLoadingState(SuppliesState aState) {
                loaded.add(aState);
            }

            @Override
            public void suppliesStateLoaderDidFailLoadingState() {
                loaded.add(null);
            }
        });
        // Unlike the SNMP test, a print queue name and the "IPP" protocol are given here.
        loader.startLoadSupplyInfo("printer.local", "ipp/print", new InetAddress[] { InetAddress.getByName("127.0.0.1") }, "IPP");
        long end = System.currentTimeMillis() + 20000;
        while (loaded.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, loaded.size());
        assertNotNull(loaded.get(0));

        // Built on the application context: setSuppliesState fills its children without the view
        // being attached.
        SupplyLevelsView view = new SupplyLevelsView(RuntimeEnvironment.getApplication());
        view.setEstimationTitle("Levels are estimates");
        view.setSuppliesState(loaded.get(0));

        // one row per ink (the print head is no supply), then the estimate note
        assertEquals(3, view.getChildCount());
        // Rows 0 and 1 each hold a label and a flat level bar.
        for (int i = 0; i < 2; i++) {
            TableRow row = (TableRow) view.getChildAt(i);
            assertEquals(2, row.getChildCount());
            assertTrue(row.getChildAt(1) instanceof SupplyLevelFlatBar);
        }
        // in the supplies' colour order, cyan before black
        assertEquals("Cyan", ((TextView) ((TableRow) view.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Black", ((TextView) ((TableRow) view.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("Levels are estimates", ((TextView) view.getChildAt(2)).getText().toString());

    }

    @Test
    public void aLevelBarShownBeforeItsLevelsGrowsToABandPerColorOnceTheyArrive() {
        // A real activity is set up so the bar gets measured and laid out.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SupplyLevelBar bar = new SupplyLevelBar(screen);
        screen.setContentView(bar);
        // Layout runs when the looper idles; with no levels set, the bar is 30 pixels high.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, bar.getHeight());

        // The three colours in one string give the bar three bands.
        bar.setLevelInfo(new SupplyLevelInfo("tri-color ink", "#00FFFF#FF00FF#FFFF00", "inkCartridge", 10, 100, 40));
        shadowOf(Looper.getMainLooper()).idle();

        // three bands of 15 dp, one border pixel above and below
        float density = screen.getResources().getDisplayMetrics().density;
        // Each band is 15 dp rounded to pixels: at density 2.0 that is 30, so 3 × 30 + 2 = 92; at
        // density 1.0 it is 47.
        assertEquals(3 * (int) (15 * density + 0.5f) + 2, bar.getHeight());
    }
}
