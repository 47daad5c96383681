/*
 * Fills in print settings on a job intent before it goes to a printer. setup acts only when the
 * extras name a printer whose category is present and is not the PPL category. It builds a
 * JobSetupData from the packed attribute int and, on reset or when no attributes were set,
 * replaces each setting with a default picked from the printer's trait bits. It then writes the
 * packed int back and makes sure copies and page range are set. The result is also kept in a
 * static field read through getJobSetupData, so the latest qualifying setup call wins.
 */
package com.hp.android.print.job;

import android.content.Intent;
import android.os.Bundle;

import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;
import com.hp.eprint.printer.data.ColorMode;
import com.hp.eprint.printer.data.DuplexMode;
import com.hp.eprint.printer.data.InputBinType;
import com.hp.eprint.printer.data.MarginType;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.MediaType;
import com.hp.eprint.printer.data.OrientationType;
import com.hp.eprint.printer.data.PageRange;
import com.hp.eprint.printer.data.PrintQualityMode;

import java.util.List;
import java.util.Locale;

public class IntelligentJobSetup {
	private static final String TAG = IntelligentJobSetup.class.getName();
	
	/**
	 * Shared by all callers and overwritten by each setup call that reaches the printer branch;
	 * null until the first such call.
	 */
	private static JobSetupData intelligentJobSetupData;
	
	public static void setup(Intent intent, boolean resetToDefaults) {
		Log.d(TAG, "::setup: intent=[" + intent + "], defaults=" + resetToDefaults + ", extras=[" + UiUtils.bundleToString(intent.getExtras()) + "]");
		
		Bundle bundle = intent.getExtras();
		
		if (bundle != null && bundle.containsKey("org.ralvino.intent.extra.PRINTER")) {
			final String printerCategory = bundle.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
			if (printerCategory != null && !printerCategory.equals("com.hpeprint.intent.category.PPL")) {
				int traits = bundle.getInt("org.ralvino.intent.extra.PRINTER_TRAITS");
				int attributes = bundle.getInt("org.ralvino.intent.extra.ATTRIBUTES");
				// A MIME type starting with "image", e.g. "image/jpeg", marks the job as an image;
				// a null type counts as a non-image job.
				boolean isJobImage = intent.getType() != null && intent.getType().startsWith("image");
				
				final boolean isLocal = printerCategory.equals("com.hpeprint.intent.category.LOCAL");
				intelligentJobSetupData = getIntelligentJobSetupData(traits, attributes, isJobImage, isLocal, resetToDefaults);
				// The re-encoded int is written back even when nothing was reset, so the
				// ATTRIBUTES extra exists afterwards even if the intent lacked it.
				attributes = intelligentJobSetupData.toIntent();
				intent.putExtra("org.ralvino.intent.extra.ATTRIBUTES", attributes);
				
				// A reset forces one copy and all pages; otherwise only a missing or zero copy
				// count and a missing page range are filled in.
				if (resetToDefaults) {
					intent.putExtra("org.ralvino.intent.extra.COPIES", 1);
					intent.putExtra("org.ralvino.intent.extra.PAGES", PageRange.ALL.toString());
				} else {
					int copies = intent.getIntExtra("org.ralvino.intent.extra.COPIES", 0);
					if (copies == 0) {
						intent.putExtra("org.ralvino.intent.extra.COPIES", 1);
					}
					
					String pages = intent.getStringExtra("org.ralvino.intent.extra.PAGES");
					if (pages == null) {
						intent.putExtra("org.ralvino.intent.extra.PAGES", PageRange.ALL.toString());
					}
				}
			}
		}
	}
	
	private static JobSetupData getIntelligentJobSetupData(int traits, int attributes, boolean isJobImage, final boolean isLocal, boolean resetToDefaults) {
		JobSetupData jobSetupData = new JobSetupData(attributes);
		
		// An attributes value of 0 means nothing was chosen yet, so defaults apply; otherwise the
		// settings decoded from the int are kept.
		if (resetToDefaults || attributes == 0) {
			Log.d(TAG, "Resetting Intelligent Job Setup to default values");
			jobSetupData.setColorMode(getColorMode(traits));
			jobSetupData.setDuplexMode(getDuplexMode());
			jobSetupData.setMediaSize(getMediaSize(traits, isJobImage));
			jobSetupData.setMediaType(getMediaType(traits, isJobImage));
			jobSetupData.setPrintQuality(getPrintQuality(traits, isJobImage, isLocal));
			jobSetupData.setOrientation(getOrientation());
			jobSetupData.setMarginType(getMarginType(traits, isJobImage));
			jobSetupData.setMediaSource(getMediaSource(traits, isJobImage));
		}
		
		return jobSetupData;
	}
	
	public static ColorMode getColorMode(int traits) {
		ColorMode colorMode = ColorMode.COLOR;
		
		List<ColorMode> colorModes = ColorMode.getColorModes(traits);
		// Colour is the default unless the printer's trait bits do not list it, in which case
		// GREY_CMY is used.
		if (!colorModes.contains(ColorMode.COLOR)) {
			colorMode = ColorMode.GREY_CMY;
		}
		
		return colorMode;
	}
	
	public static DuplexMode getDuplexMode() {
		return DuplexMode.NONE;
	}
	
	public static MediaSize getMediaSize(int traits, boolean isJobImage) {
		MediaSize mediaSize = MediaSize.A4;
		
		// Country of the default locale: "US" in any case gives LETTER, every other country A4.
		String localDeviceCountry = Locale.getDefault().getCountry();
		if(localDeviceCountry.equalsIgnoreCase("US")) {
			mediaSize = MediaSize.LETTER;
		}
		
		// For image jobs, a Japanese locale with SIZE_3x5 support gets 3x5; otherwise SIZE_4x6 if
		// supported. For example, Japan with only 4x6 offered gets SIZE_4x6, and with neither size
		// the locale default stays.
		if (isJobImage) {
			List<MediaSize> mediaSizes = MediaSize.getMediaSizes(traits);
			//Setting default size to 3x5 for japan image prints.
			if(localDeviceCountry.equals(Locale.JAPAN.getCountry()) && mediaSizes.contains(MediaSize.SIZE_3x5)){
				mediaSize = MediaSize.SIZE_3x5;
			}else if (mediaSizes.contains(MediaSize.SIZE_4x6)) {
				mediaSize = MediaSize.SIZE_4x6;
			} 
		}
		return mediaSize;
	}
	
	public static MediaType getMediaType(int traits, boolean isJobImage) {
		MediaType mediaType = MediaType.PLAIN;
		
		if (isJobImage) {
			List<MediaType> mediaTypes = MediaType.getMediaTypes(traits);
			if (mediaTypes.contains(MediaType.PHOTO)) {
				mediaType = MediaType.PHOTO;
			}
		}
		
		return mediaType;
	}
	
	public static PrintQualityMode getPrintQuality(int traits, boolean isJobImage, final boolean isLocal) {
		PrintQualityMode printQuality = PrintQualityMode.NORMAL;
		
		// Local printers get AUTO whatever the job type; remote image jobs get BEST when the
		// traits list it, else NORMAL.
		if (isLocal) {
			printQuality = PrintQualityMode.AUTO;
		} else {
			if (isJobImage) {
				List<PrintQualityMode> printQualityModes = PrintQualityMode.getPrintQualities(traits);
				if (printQualityModes.contains(PrintQualityMode.BEST)) {
					printQuality = PrintQualityMode.BEST;
				}
			}
		}
		
		return printQuality;
	}
	
	public static OrientationType getOrientation() {
		return OrientationType.PORTRAIT;
	}
	
	public static MarginType getMarginType(int traits, boolean isJobImage) {
		MarginType marginType = MarginType.NONE;
		
		// MARGIN_LESS is chosen only for image jobs on printers whose traits list it; everything
		// else stays NONE.
		if (isJobImage) {
			List<MarginType> marginTypes = MarginType.getMarginTypes(traits);
			if (marginTypes.contains(MarginType.MARGIN_LESS)) {
				marginType = MarginType.MARGIN_LESS;
			}
		}
		
		return marginType;
	}
	
	public static InputBinType getMediaSource(int traits, boolean isJobImage) {
		InputBinType mediaSource = InputBinType.GENERIC_MEDIA;
		
		// The PHOTO tray is chosen only for image jobs when the traits offer it; otherwise
		// GENERIC_MEDIA.
		if (isJobImage) {
			List<InputBinType> mediaSources = InputBinType.getMediaSources(traits);
			if (mediaSources.contains(InputBinType.PHOTO)) {
				mediaSource = InputBinType.PHOTO;
			}
		}
		
		return mediaSource;
	}
	
	/**
	 * Intents without an ATTRIBUTES extra are left untouched, so setup must have written the
	 * attributes first for the orientation to take effect.
	 */
	public static void setOrientation(OrientationType orientation, Intent intent) {
		Bundle bundle = intent.getExtras();

		int attributes = 0;
		if (bundle != null && bundle.containsKey("org.ralvino.intent.extra.ATTRIBUTES")) {
			attributes = bundle.getInt("org.ralvino.intent.extra.ATTRIBUTES");
			
			// Clear the previous orientation bits before applying the new one
			attributes = attributes & ~0x100000;
			attributes = attributes & ~0x200000;
			// With 0x200005 the two masks leave 0x000005, then the new orientation's bits are
			// OR-ed in while all other bits stay unchanged.
			attributes = attributes | orientation.toInt();
			bundle.putInt("org.ralvino.intent.extra.ATTRIBUTES", attributes);
			// Intent.getExtras returns a copy, so the edited bundle has to be put back onto the
			// intent.
			intent.putExtras(bundle);
		}
	}
	
	/**
	 * Returns null until setup has reached the printer branch, and otherwise reflects only the
	 * latest such call.
	 */
	public static JobSetupData getJobSetupData() {
		return intelligentJobSetupData;
	}
}
