/*
 * Translates print settings between two string vocabularies: lowercase, hyphenated "bundle" values
 * such as "two-sided-long-edge" and ePrint values such as "Duplex" or "Grey_CMY". Each setting has
 * up to three kinds of method. A list overload first checks the value against the printer's
 * supported list and falls back to a default if it is absent. A single-argument mapper matches
 * known values ignoring case. Some settings also have a reverse mapper back to the bundle value.
 * The class keeps no state, and every mapper calls equalsIgnoreCase on its argument, so a null
 * argument throws NullPointerException.
 */
package com.hp.mobileprint.cloud.eprint.job;

import java.util.ArrayList;

public class CloudBundleTranslation {
	/**
	 * Any value other than "Color" (in any case) becomes "monochrome", so "Grey_CMY", "" and
	 * "auto" all map to "monochrome".
	 */
	public static String getBundleColorMode(String ePrintColor) {
		String bundleColor = "monochrome";
		if (ePrintColor.equalsIgnoreCase("Color")){
			bundleColor = "color";
		}
		return bundleColor;
	}
	/**
	 * The membership test uses ArrayList.contains, which is an exact, case-sensitive equals. So
	 * ["color"] with "Color" misses and returns "Grey_CMY", even though the single-argument mapper
	 * would accept "Color".
	 */
	public static String getEprintColorMode(ArrayList<String> printerColorModes, String bundleColorMode) {
		String eprintColorMode = "Grey_CMY";
		if(printerColorModes.contains(bundleColorMode)){
			eprintColorMode = getEprintColorMode(bundleColorMode);
		}
		return eprintColorMode;
	}
	/**
	 * Values that are not recognised fall through to "Color", not "Grey_CMY". For example, "auto"
	 * gives "Color" here, while the list overload gives "Grey_CMY" for a value the printer does
	 * not list.
	 */
	public static String getEprintColorMode(String bundleColor) {
		String eprintColorMode = "Color";
		if (bundleColor.equalsIgnoreCase("monochrome")){
			eprintColorMode = "Grey_CMY";
		}else if (bundleColor.equalsIgnoreCase("color")){
			eprintColorMode = "Color";
		}
		return eprintColorMode;
	}
	public static String getEprintMediaSizeValue(ArrayList<String> printerMediaSizes, String bundleMediaSize) {
		String eprintMediaSizeVal = "NaLetter_8.5x11in";
		if(printerMediaSizes.contains(bundleMediaSize)){
			eprintMediaSizeVal = getEprintMediaSizeValue(bundleMediaSize);
		}
		return eprintMediaSizeVal;
	}
	/**
	 * An unknown size yields the US Letter value rather than null. "oe_l_3.5x5in" keeps the same
	 * spelling on both sides of the mapping.
	 */
	public static String getEprintMediaSizeValue(String bundleMediaSize) {
		String eprintMediaSize = "NaLetter_8.5x11in";
		if(bundleMediaSize.equalsIgnoreCase("na_letter_8.5x11in")){
			eprintMediaSize = "NaLetter_8.5x11in";
		}else if(bundleMediaSize.equalsIgnoreCase("na_legal_8.5x14in")){
			eprintMediaSize = "NaLegal_8.5x14in";
		}else if(bundleMediaSize.equalsIgnoreCase("na_index-4x6_4x6in")){
			eprintMediaSize = "NaIndex_4x6_4x6in";
		}else if(bundleMediaSize.equalsIgnoreCase("na_5x7_5x7in")){
			eprintMediaSize = "Na_5x7_5x7in";
		}else if(bundleMediaSize.equalsIgnoreCase("iso_a4_210x297mm")){
			eprintMediaSize = "IsoA4_210x297mm";
		}else if(bundleMediaSize.equalsIgnoreCase("na_index-3x5_3x5in")){
			eprintMediaSize = "NaIndex_3x5_3x5in";
		}else if(bundleMediaSize.equalsIgnoreCase("om_small-photo_100x150mm")){
			eprintMediaSize = "OmSmallPhoto_100x150mm";
		}else if(bundleMediaSize.equalsIgnoreCase("oe_l_3.5x5in")){
			eprintMediaSize = "oe_l_3.5x5in";	
		}		
		return eprintMediaSize;
	}
	/**
	 * This is the reverse of the single-argument getEprintMediaSizeValue, with one difference: an
	 * unknown ePrint size returns null instead of a default. Callers must handle null.
	 */
	public static String getBundleMediaSizeValue(String eprintMediaSize) {
		String bundleMediaSizeVal = null;
		if(eprintMediaSize.equalsIgnoreCase("NaLetter_8.5x11in")){
			bundleMediaSizeVal = "na_letter_8.5x11in";
		}else if(eprintMediaSize.equalsIgnoreCase("NaLegal_8.5x14in")){
			bundleMediaSizeVal = "na_legal_8.5x14in";
		}else if(eprintMediaSize.equalsIgnoreCase("NaIndex_4x6_4x6in")){
			bundleMediaSizeVal = "na_index-4x6_4x6in";
		}else if(eprintMediaSize.equalsIgnoreCase("Na_5x7_5x7in")){
			bundleMediaSizeVal = "na_5x7_5x7in";
		}else if(eprintMediaSize.equalsIgnoreCase("IsoA4_210x297mm")){
			bundleMediaSizeVal = "iso_a4_210x297mm";
		}else if(eprintMediaSize.equalsIgnoreCase("NaIndex_3x5_3x5in")){
			bundleMediaSizeVal = "na_index-3x5_3x5in";
		}else if(eprintMediaSize.equalsIgnoreCase("OmSmallPhoto_100x150mm")){
			bundleMediaSizeVal = "om_small-photo_100x150mm";
		}else if(eprintMediaSize.equalsIgnoreCase("oe_l_3.5x5in")){
			bundleMediaSizeVal = "oe_l_3.5x5in";	
		}
		return bundleMediaSizeVal;
	}
	/**
	 * Only "landscape" (any case) gives "Landscape"; every other value, including "portrait" or
	 * "", gives "Portrait".
	 */
	public static String getEprintOrientation(String bundleOrientation) {
		String eprintOrientation = "Portrait";
		if( bundleOrientation.equalsIgnoreCase("landscape")){
			eprintOrientation = "Landscape";
		}
		return eprintOrientation;
	}
	public static String getEprintDuplex(ArrayList<String> printerSides,
			String bundleSides) {
		String eprintDuplex = "None";
		if(printerSides.contains(bundleSides)){
			eprintDuplex = getEprintDuplex(bundleSides);
		}
		return eprintDuplex;
	}
	/**
	 * "two-sided-long-edge" maps to "Duplex" and "two-sided-short-edge" maps to "Tumble".
	 * "one-sided" and any unknown value map to "None".
	 */
	public static String getEprintDuplex(String bundleSides) {
		String eprintDuplex = "None";
		if( bundleSides.equalsIgnoreCase("two-sided-long-edge")){
			eprintDuplex = "Duplex";
		}else if( bundleSides.equalsIgnoreCase("two-sided-short-edge")){
			eprintDuplex = "Tumble";
		}else{ // default one-sided/none
			eprintDuplex = "None";
		}
		return eprintDuplex;
	}
	/**
	 * Returns true only for "Duplex" or "Tumble". "None" or any other value returns false.
	 */
	public static boolean checkDuplexSupport(String eprintSides){
		boolean status = false;
		if((eprintSides.equalsIgnoreCase("Duplex")) || (eprintSides.equalsIgnoreCase("Tumble"))){
			status = true; // duplex supported
		}
		return status;
	}
	/**
	 * "one-sided" is always first, so index 0 is a valid plex in every case. For example,
	 * getBundlePlexList(false) returns just ["one-sided"], while true returns three entries.
	 */
	public static ArrayList<String> getBundlePlexList(boolean duplexSupported){
		ArrayList<String> plexList = new ArrayList<String>();
		plexList.add("one-sided");
		if(duplexSupported){ // Add these only if supported as list is used for validation and check for default
			plexList.add("two-sided-long-edge");
			plexList.add("two-sided-short-edge");
		}
		return plexList;	
	}
	public static String getEprintPrintQuality(ArrayList<String> printerQualities,
			String bundleQuality) {
		String eprintQuality = "Normal";
		if(printerQualities.contains(bundleQuality)){
			eprintQuality = getEprintPrintQuality(bundleQuality);
		}
		return eprintQuality;
	}
	/**
	 * Only "high" becomes "Best"; "normal", "draft" or anything else becomes "Normal".
	 * getBundlePrintQuality is the inverse, so "high" round-trips through "Best".
	 */
	public static String getEprintPrintQuality(String bundlePQValue) {
		String eprintQuality = "Normal";
		if( bundlePQValue.equalsIgnoreCase("high")){
			eprintQuality = "Best";
		}	
		return eprintQuality;
	}
	public static String getBundlePrintQuality(String ePrintPQValue) {
		String bundleQuality = "normal";
		if( ePrintPQValue.equalsIgnoreCase("Best")){
			bundleQuality = "high";
		}
		return bundleQuality;
	}
	/**
	 * Unlike the other list overloads, this gates on a printer capability flag instead of list
	 * membership. With false the result is "None" even for "on".
	 */
	public static String getEprintMarginType(boolean printerFullBleedSupport,
			String bundleMarginType) {
		String eprintMarginType = "None";
		if(printerFullBleedSupport){
			eprintMarginType = getEprintMarginType(bundleMarginType);
		}
		return eprintMarginType;
	}
	public static String getEprintMarginType(String bundleMarginType) {
		String eprintMarginType = "None";
		if( bundleMarginType.equalsIgnoreCase("on")){
			eprintMarginType = "MarginLess";
		}
		return eprintMarginType;
	}
	/**
	 * The comparison is against the ePrint spelling "MarginLess", not the bundle value "on".
	 * Passing the output of getEprintMarginType gives true, while passing "on" gives false.
	 */
	public static boolean getBundleMarginLessSupported(String bundleMarginType) {		
		boolean marginless = false;
		if( bundleMarginType.equalsIgnoreCase("MarginLess")){
			marginless = true;
		}
		return marginless;
	}
	public static String getEprintMediaType(ArrayList<String> printerMediaTypes, String bundleMediaType) {
		String eprintMediaTypeVal = "Plain";
		if(printerMediaTypes.contains(bundleMediaType)){
			eprintMediaTypeVal = getEprintMediaType(bundleMediaType);
		}
		return eprintMediaTypeVal;
	}
	/**
	 * Only "photographic-glossy" maps to "HPPhoto"; every other type maps to "Plain".
	 */
	public static String getEprintMediaType(String bundleMediaType) {
		String eprintMediaTypeVal = "Plain";
		if( bundleMediaType.equalsIgnoreCase("photographic-glossy")){
			eprintMediaTypeVal = "HPPhoto";
		}
		return eprintMediaTypeVal;
	}
	/**
	 * The reverse direction defaults to "auto", not "plain". So "Plain" becomes "auto" and does
	 * not round-trip.
	 */
	public static String getBundleMediaType(String eprintMediaType) {
		String bundleMediaTypeVal = "auto";
		if( eprintMediaType.equalsIgnoreCase("HPPhoto")){
			bundleMediaTypeVal = "photographic-glossy";
		}
		return bundleMediaTypeVal;
	}
}
