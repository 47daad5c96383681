/*
 * Checks PrintAPIsMap.convertPrintCapabilitiesFromWprintToPrintAPI, which reads capability lists
 * and values from a Bundle under IPP-style keys and returns a Bundle of print-API extras: an int
 * of OR'ed trait bits plus model, network name and image URLs. Values with no mapping and keys
 * that are absent add no bits, and an absent model key stays absent from the result.
 * mapWprintPrintQualityToPrintAPI is also checked on its own for the auto quality.
 */
package org.ralvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A printer's capabilities as the print service reports them become the print API's printer
 * extras: one traits word plus model, network name and images.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintAPIsMapTest {

    private static ArrayList<String> list(String... values) {
        return new ArrayList<String>(Arrays.asList(values));
    }

    @Test
    public void capabilitiesBecomeTraitsAndPrinterExtras() {
        Bundle caps = new Bundle();
        caps.putStringArrayList("print-quality", list("draft", "normal"));
        caps.putStringArrayList("media-size-name", list("na_letter_8.5x11in", "iso_a4_210x297mm"));
        caps.putStringArrayList("print-color-mode", list("monochrome", "color"));
        caps.putStringArrayList("sides", list("one-sided", "two-sided-long-edge"));
        caps.putBoolean("full-bleed-supported", true);
        caps.putString("printer-make-model", "HP OfficeJet 8020");
        caps.putString("printer-address", "192.0.2.10");
        caps.putStringArrayList("printer-icon-urls", list("http://printer/icon.png"));

        Bundle printer = PrintAPIsMap.convertPrintCapabilitiesFromWprintToPrintAPI(caps);

        // One bit for each of the nine recognised values across quality, media, colour, sides and
        // full bleed; the test checks only their OR, not which bit belongs to which value.
        int expected = 0x00400000 | 0x00800000 | 0x40 | 0x80 | 0x2 | 0x4 | 0x8 | 0x10 | 0x00080000;
        assertEquals(expected, printer.getInt("org.ralvino.intent.extra.PRINTER_TRAITS"));
        assertEquals("HP OfficeJet 8020", printer.getString("org.ralvino.intent.extra.PRINTER_MODEL"));
        assertEquals("192.0.2.10", printer.getString("org.ralvino.intent.extra.PRINTER_NET_NAME"));
        assertEquals(list("http://printer/icon.png"), printer.getStringArrayList("com.hpeprint.intent.extra.PRINTER_IMAGES"));
    }

    @Test
    public void unknownValuesAndMissingListsAddNoTraits() {
        Bundle caps = new Bundle();
        caps.putStringArrayList("media-size-name", list("iso_a3_297x420mm"));
        caps.putStringArrayList("print-color-mode", list("auto"));

        Bundle printer = PrintAPIsMap.convertPrintCapabilitiesFromWprintToPrintAPI(caps);

        // A3 media and auto colour map to nothing, so the traits word stays 0.
        assertEquals(0, printer.getInt("org.ralvino.intent.extra.PRINTER_TRAITS"));
        assertFalse(printer.containsKey("org.ralvino.intent.extra.PRINTER_MODEL"));
    }

    @Test
    public void autoQualitySetsTheSignBit() {
        Bundle caps = new Bundle();
        caps.putStringArrayList("print-quality", list("auto"));

        // Auto quality maps to 0x80000000, the int sign bit, which reads as Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, PrintAPIsMap.mapWprintPrintQualityToPrintAPI(caps));
    }
}
