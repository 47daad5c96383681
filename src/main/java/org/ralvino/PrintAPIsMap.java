/*
 * Translates a wPrint printer description held in a Bundle into a Print API Bundle. Each
 * capability list in the source bundle is looked up in one of the static string-to-flag tables,
 * and the matching flags are ORed into one int. The conversion method adds the full-bleed flag to
 * that int and stores the result as the printer traits extra, next to the model, network name and
 * icon URLs read by the single-key getters. The tables are filled once at class load and only read
 * afterwards, so the methods share no changing state and can be called in any order.
 */
package org.ralvino;

import android.os.Bundle;
import android.text.TextUtils;

import com.hp.android.print.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrintAPIsMap {
	private static final String TAG = PrintAPIsMap.class.getName();
	
	/**
	 * Print quality keywords mapped to trait bits; "auto" is Integer.MIN_VALUE, the sign bit, so
	 * any bundle that lists it produces a negative traits value.
	 */
	private static final HashMap<String, Integer> sPrintQualityMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -2399884351593350596L;
		{
			put("auto",Integer.MIN_VALUE);
			put("draft", 0x00400000);
			put("normal", 0x00800000);
			put("high", 0x01000000);
		}
	};
	
	/**
	 * Media size names mapped to trait bits; because map ORs the values, a bundle listing both
	 * names that share 0x200 still sets that bit only once.
	 */
	private static final HashMap<String, Integer> sMediaSizeMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 3573746164459955849L;
		{
			put("na_letter_8.5x11in",0x40); 
			put("iso_a4_210x297mm", 0x80); 
			put("na_index-3x5_3x5in", 0x200); 
			put("na_index-4x6_4x6in", 0x400); 
			put("na_5x7_5x7in", 0x800); 
			put("na_legal_8.5x14in", 0x100); 			
			put("oe_l_3.5x5in", 0x200); // same trait as na_index-3x5
	}};
	
	private static final HashMap<String, Integer> sMediaTypeMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 5402969712379083513L;
		{put("auto", 0x00010000);
		 put("photographic-glossy", 0x00020000);
	}};

	private static final HashMap<String, Integer> sColorModeMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -3015639590423859691L;
		{
			put("monochrome", 0x00000002);
			put("color", 0x00000004);	
	}};
	
	private static final HashMap<String, Integer> sSidesMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -3015639590423859691L;
		{
			put("one-sided", 0x00000008);
			put("two-sided-short-edge", 0x00000020);
			put("two-sided-long-edge", 0x00000010);	
	}};
		
	private static final HashMap<String, Integer> sMediaSourceMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -3015639590423859691L;
		{
		put("auto", 0x02000000);
		put("photo", 0x04000000);	

	}};
	

	/**
	 * Converts a wPrint printer bundle into a Print API printer bundle.
	 */
	public static Bundle convertPrintCapabilitiesFromWprintToPrintAPI(Bundle wprintPrinter) {
		Log.d(TAG, "convertPrintCapabilitiesFromWprintToPrintAPI started");
		Bundle printAPIPrinter = new Bundle();
		
		// Every lookup ORs into the same int, so bits from the separate tables accumulate, and the
		// order of these calls does not change the result; each table's bits are distinct from the
		// other tables'.
		int capabilities = mapWprintPrintQualityToPrintAPI(wprintPrinter);
		capabilities |= mapWprintMediaSizeToPrintAPI(wprintPrinter);
		capabilities |= mapWprintMediaTypeToPrintAPI(wprintPrinter);
		capabilities |= mapWprintColorModeToPrintAPI(wprintPrinter);
		capabilities |= mapWprintFullBleedSupportToPrintAPI(wprintPrinter);
		capabilities |= mapWprintSidesToPrintAPIDuplex(wprintPrinter);
		capabilities |= mapWprintMediaSourceToPrintAPI(wprintPrinter);
		
		Log.d(TAG, "Capabilities converted to EXTRA_PRINTER_TRAITS " + capabilities);
		
		printAPIPrinter.putInt("org.ralvino.intent.extra.PRINTER_TRAITS", capabilities);
		
		String model = getWprintPrinterModel(wprintPrinter);
		
		// The model is stored only when it is non-empty, so a missing or empty printer-make-model
		// leaves the key out instead of storing null or "".
		if(!TextUtils.isEmpty(model)){
			printAPIPrinter.putString("org.ralvino.intent.extra.PRINTER_MODEL", getWprintPrinterModel(wprintPrinter));
		}
		
		printAPIPrinter.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", getWprintPrinterNetName(wprintPrinter));
		printAPIPrinter.putStringArrayList("com.hpeprint.intent.extra.PRINTER_IMAGES", getWprintPrinterImages(wprintPrinter));
		
		Log.d(TAG, "converting " +  wprintPrinter.toString() + " from wPrint, to " + printAPIPrinter.toString());
		return printAPIPrinter;
	}

	/**
	 * map printer-address to name
	 * */
	public static String getWprintPrinterNetName(Bundle wprintPrinter) {
		return wprintPrinter.getString("printer-address");
	}

	/**
	 * map printer-make-model to model
	 * */
	public static String getWprintPrinterModel(Bundle wprintPrinter) {
		return wprintPrinter.getString("printer-make-model");
	}

	/**
	 * get wPrint Device identifier. 
	 */
	public static String getWprintDeviceID(Bundle wprintPrinter) {
		return wprintPrinter.getString("device-identifier");
	}
	
	/**
	 * map printer-name to name
	 * */
	public static String getWprintPrinterName(Bundle wprintPrinter) {
		return wprintPrinter.getString("printer-name");
	}
	
	/**
	 * map printer images, wPrint adds a list of urls to images
	 * */
	public static ArrayList<String> getWprintPrinterImages(Bundle wprintPrinter) {
		// Bundle.getStringArrayList returns null when the key is missing, so callers can receive
		// null here.
		return (wprintPrinter.getStringArrayList("printer-icon-urls"));	
	}
	/** MediaSource maping	 
*/
	public static int mapWprintMediaSourceToPrintAPI(Bundle wprintPrinter) {
		// A missing "media-source" list comes back as null, which map turns into 0, meaning no
		// media-source traits.
		final List<String> mediaSources = wprintPrinter.getStringArrayList("media-source");
		Log.d(TAG, "Values returned from wPrint: " + wprintPrinter);

		return map(mediaSources, sMediaSourceMap);
	}

	/**
	 * map "sides" [one-sided, two-sided-long-edge, two-sided-short-edge]
	 * to correspond print-traits
	 * */
	public static int mapWprintSidesToPrintAPIDuplex(Bundle wprintPrinter) {
		final List<String> sides = wprintPrinter.getStringArrayList("sides");
		Log.d(TAG, "Values returned from wPrint: " + wprintPrinter);
		return map(sides, sSidesMap);
	}
	
	/**
	 * map color-mode  "print-color-mode" to printer traits
	 * */
	public static int mapWprintColorModeToPrintAPI(Bundle wprintPrinter) {
		final List<String> colorModes = wprintPrinter.getStringArrayList("print-color-mode");
		Log.d(TAG, "Values returned from wPrint: " + wprintPrinter);
		return map(colorModes, sColorModeMap);
	}

	/**
	 * map media-types "media-type" to printer traits
	 * 
	 */
	public static int mapWprintMediaTypeToPrintAPI(Bundle wprintPrinter) {
		final List<String> mediaTypes = wprintPrinter.getStringArrayList("media-type");
		Log.d(TAG, "Values returned from wPrint: " + wprintPrinter);
		return map(mediaTypes, sMediaTypeMap);
	}
	
	/**
	 * map media-size "media-size-name" to printer traits
	 */
	public static int mapWprintMediaSizeToPrintAPI(Bundle wprintPrinter) {
		final List<String> mediaSizes = wprintPrinter.getStringArrayList("media-size-name");
		Log.d(TAG, "Values returned from wPrint: " + wprintPrinter);
		return map(mediaSizes, sMediaSizeMap);
	}

	/**
	 * map print quality "print-quality" to printer traits
	 * */
	public static int mapWprintPrintQualityToPrintAPI(Bundle wprintPrinter) {
		final List<String> printQualities = wprintPrinter.getStringArrayList("print-quality");
		Log.d(TAG, "Values returned from wPrint: " + wprintPrinter);
		return map(printQualities, sPrintQualityMap);
	}
	
	/**
	 * map full bleed to printer traits
	 * */
	public static int mapWprintFullBleedSupportToPrintAPI(Bundle wprintPrinter) {
		// Bundle.getBoolean returns false for a missing key, so a bundle without this entry
		// contributes no full-bleed bit.
		final boolean fullBleedSupported = wprintPrinter.getBoolean("full-bleed-supported");
		return fullBleedSupported?0x00080000:0;
	}
	
	/**
	 * Map a list of keys to a int
	 * 
	 * @return 0 - if keys are not available in HashMap
	 */
	private static int map(List<String> keys, HashMap<String, Integer> map) {
		// ORs the flag of each recognised key into the result. For example, the keys ["color",
		// "monochrome", "sepia"] with sColorModeMap give 0x4 | 0x2 = 0x6, because the unknown
		// "sepia" adds nothing.
		int value = 0;
		// A null list yields 0, the same as an empty list, so an absent capability never throws.
		if (keys != null) {
			for (String key : keys) {
				Integer i = map.get(key);

				// A key missing from the table, including a null element, makes get return null,
				// and that key is skipped rather than unboxed.
				if (i != null) {
					value |= i;
				}
			}
		}

		return value;
	}
}
