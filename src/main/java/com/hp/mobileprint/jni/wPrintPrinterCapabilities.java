package com.hp.mobileprint.jni;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.printer.PrinterCapabilities;
import com.hp.mobileprint.common.MediaReadySet;
import com.hp.mobileprint.common.PrinterCapabilitiesProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A class to wrap printer capabilities.  This one includes
 * a mapping from the provided wprint version to that
 * of the eprint version.
 */
final public class wPrintPrinterCapabilities implements PrinterCapabilitiesProvider {
	/** Logging tag */
	private static final String TAG = wPrintPrinterCapabilities.class.getSimpleName();
	
	// collation strings
	public int supported_collation;
	public int collation_default;
	
	// encryption
	public int supported_encryption_types;

	// color modes
	public int supported_print_color_modes;
	public int print_color_mode_default;
	
	// sides
	public int supported_sides;
	public int sides_default;
	
	// orientation
	public int supported_orientation_requested;
	public int orientation_requested_default;

	// quality
	public boolean supports_quality_draft;
	public boolean supports_quality_normal;
	public boolean supports_quality_best;
	public int print_quality_default;
	
	// attributes
	public int printer_top_margin;
	public int printer_bottom_margin;
	public int printer_right_margin;
	public int printer_left_margin;
	public int[] supported_media_sizes;
	public int media_size_default;
	public int[] supported_media_types;
	public int[] supported_media_trays;
	public int media_tray_default;
	
	// printer info
	public String printer_uuid;
	public String printer_make;
	public String printer_name;
	public String printer_strings_uri;
	public String connection_trust_state;
	public boolean is_designjet;
	public boolean is_supported;
	public boolean is_user_auth_required;
	public boolean can_cancel; 
	public boolean identify_printer_supported;
	public boolean can_print_borderless;
	public boolean can_print_bordered;
	public boolean can_print_secure;
	public boolean has_photo_tray;
	public boolean has_facedown_tray;

	// print settings
	public int max_password_length;
	public int min_password_length;
	public boolean password_required;
	
	public byte[] nativeData;

	public String[] supported_mime_types;
	
	public String[] printer_icon_urls;
	
	public MediaReadySet[] media_ready_set;
	public int[] media_database;

    /**
     * Get the printer capabilities as a bundle
     * @return A bundle containing the relevant printer capabilities
     */
	@Override
	public Bundle getPrinterCapabilities(String deviceAddress, Boolean includeEprintTypes) {
		// build an eprint like bundle from our wprint printer capabilities

		Bundle printerCaps = new Bundle();

		printerCaps.putString("printer-name", printer_name);
		printerCaps.putString("printer-make-model", printer_make);
		printerCaps.putString("printer-uuid", printer_uuid);
		printerCaps.putString("trust-connection-state", connection_trust_state);
		
		// pull out the color modes
		printerCaps.putStringArrayList("print-color-mode",
				ColorModeMappings.getModeNames(supported_print_color_modes));
		printerCaps.putString("print-color-mode-default",
				ColorModeMappings.getModeName(print_color_mode_default));
		printerCaps.putBoolean("is-designjet", is_designjet);
		
		// pull out the sides also now
		printerCaps.putStringArrayList("sides",
				SidesMappings.getSidesNames(supported_sides));
		printerCaps.putString("sides-default",
				SidesMappings.getSidesName(sides_default));
		
		// and orientation
		printerCaps.putStringArrayList("orientation-requested",
				OrientationMappings.getOrientationNames(supported_orientation_requested));
		printerCaps.putString("orientation-requested-default",
				OrientationMappings.getOrientationName(orientation_requested_default));
		
		// canceling
		printerCaps.putBoolean("supports-cancel", can_cancel);

		// support
		printerCaps.putBoolean("is-supported", is_supported);
	
		// margins
		printerCaps.putBoolean("full-bleed-supported", can_print_borderless);
		printerCaps.putBoolean("bordered-supported", can_print_bordered);
		
		// identify printer
		printerCaps.putBoolean("identify-printer-supported", identify_printer_supported);
		
		// can we print securely?
		printerCaps.putBoolean("is-user-auth-required", is_user_auth_required);
		printerCaps.putBoolean("can-print-secure", can_print_secure);
		
		// what is the max/min password length?
		printerCaps.putInt("job-minimum-password-length", min_password_length);
		printerCaps.putInt("job-maximum-password-length", max_password_length);
		printerCaps.putBoolean("password-required", password_required);
		
		// and we also have a collation set
		printerCaps.putStringArrayList("multiple-document-handling-supported",
				WPrintCollationMappings.getCollationNames(supported_collation));
		
		// and keep track of the default too
		printerCaps.putString("multiple-document-handling-default",
				WPrintCollationMappings.getCollationName(collation_default));
		
		// and there are print settings
		printerCaps.putStringArrayList("job-password-encryption-supported",
				EncryptionMappings.getAlgorithmNames(supported_encryption_types));
		
		// pull out the type and paper information
		if ((printer_strings_uri != null) && (printer_strings_uri.length() != 0)) {
			printerCaps.putString("printer-strings-uri", printer_strings_uri);
		}

		// get our supported media sizes
		ArrayList<String> paperSizes = null; 
		// supported_media_sizes must not be null; an empty array means the printer reported no
		// sizes, so every known size is offered minus a few that are held back by default.
		if (supported_media_sizes.length == 0) {
			paperSizes = MediaSizes.getAllSizeNames();
			// remove the paper sizes that are not offered by default
			paperSizes.remove("iso_envelope_114x162mm");
			paperSizes.remove("oe_l_3.5x5in");
			paperSizes.remove("architecture-a");
			paperSizes.remove("architecture-b");
		} else {
			paperSizes = MediaSizes.getSizeNames(supported_media_sizes);
		} 

		if (paperSizes != null) {
			printerCaps.putStringArrayList("media-size-name",
					paperSizes);
		}

		// get the string name of our default
		String tmpName = MediaSizes.getSizeName(media_size_default);
		printerCaps.putString("media-size-name-default", tmpName);

		// keep track of all media sources that we support
		ArrayList<String> paperTrays = WPrintPaperTrayMappings.getPaperTrayNames(
				supported_media_trays, media_tray_default);
		if (paperTrays != null) {
			printerCaps.putStringArrayList("media-source",
					paperTrays);
		}

		// and what are the default media trays
		tmpName = WPrintPaperTrayMappings.getPaperTrayName(media_tray_default);
		if (tmpName != null) {
			printerCaps.putString("media-source-default",
					tmpName);
		}
		
		
		// media_ready_set must not be null. Only the first ready set gets the fixed margins, and
		// the change writes into this object's own array, so it persists for later calls.
		if (media_ready_set.length != 0) {
			// Use the DesignJet Margins
			boolean isDesignJet =  (is_designjet && (printer_make.contains("T520") || printer_make.contains("T120"))); 			
			if (isDesignJet) {
				media_ready_set[0].left_margin = 500;
				media_ready_set[0].top_margin = 500;
				media_ready_set[0].right_margin = 500;
				media_ready_set[0].bottom_margin = 500;				
			}
			
			Bundle mediaReadyBundle = new Bundle();
			ArrayList<String> mediaList = new ArrayList<String>();
			ArrayList<Bundle> mediaReadyBundles = new ArrayList<Bundle>();
			// Each tray appears once: the first ready set seen for a tag wins and later sets with
			// the same tag are dropped.
			for (MediaReadySet mediaReadySet : media_ready_set) {
				// we should put the default tray at the head of the list
				if (!mediaList.contains(mediaReadySet.media_tray_tag)) {
					// tmpName now holds the default tray name from the lookup above, so its ready
					// set is moved to index 0; mediaReadyBundle and mediaList exist only to order
					// and de-duplicate the bundles.
					if (TextUtils.equals(mediaReadySet.media_tray_tag, tmpName)) {
						mediaList.add(0, mediaReadySet.media_tray_tag);
						mediaReadyBundles.add(0, mediaReadySet.asBundle());
					} else {
						mediaList.add(mediaReadySet.media_tray_tag);
						mediaReadyBundles.add(mediaReadySet.asBundle());
					}
				}
			} 
			
			// one ready caps bundle per tray, default tray first
			printerCaps.putParcelableArrayList("ready-caps", mediaReadyBundles);
		}
		
		printerCaps.putInt("printer-margin-left", printer_left_margin);
		printerCaps.putInt("printer-margin-top", printer_top_margin);
		printerCaps.putInt("printer-margin-right", printer_right_margin);
		printerCaps.putInt("printer-margin-bottom", printer_bottom_margin);

		// and also media types too
		ArrayList<String> mediaTypes = WPrintPaperTypeMappings.getPaperTypeNames(
										supported_media_types);
		if (mediaTypes != null) {
			printerCaps.putStringArrayList("media-type",
					mediaTypes);
		}

		// set the quality settings
		ArrayList<String> qualityModes = QualityMappings.getAvailableQualities(
				supports_quality_draft, supports_quality_normal, supports_quality_best);
		if (qualityModes != null) {
			printerCaps.putStringArrayList("print-quality",
					qualityModes);
		}

		String qualityDefaultMode = QualityMappings.getQualityName(print_quality_default);
		printerCaps.putString("print-quality-default", qualityDefaultMode);

		// keep track of supported mime types too
		if (supported_mime_types != null) {
			ArrayList<String> mimeTypes = new ArrayList<String>(supported_mime_types.length);
			// translate from the array of strings to an array list
			Collections.addAll(mimeTypes, supported_mime_types);

			// A null includeEprintTypes counts as false.
			if ((includeEprintTypes != null) && includeEprintTypes) {
				// if we are suppose to, add in the types that eprint also supports
				mimeTypes.addAll(PrinterCapabilities.getOfficeMimeTypes());
			}
			
			printerCaps.putStringArrayList("mime-types", mimeTypes);
		}

		if (printer_icon_urls != null) {
			ArrayList<String> icon_url_list = new ArrayList<String>(printer_icon_urls.length);

			for (String icon_url : printer_icon_urls) {
				// Null and empty icon URLs are skipped, so the list can end up shorter than
				// printer_icon_urls or empty.
				if (!TextUtils.isEmpty(icon_url)) {
					try {
						// .local hosts in icon urls are replaced by the device address
						if (icon_url.contains(".local")) {
							URI uri = new URI(icon_url);

							URI updatedUri = new URI(uri.getScheme(),
									uri.getUserInfo(),
									deviceAddress,
									uri.getPort(),
									uri.getPath(),
									uri.getQuery(),
									uri.getFragment());
							icon_url_list.add(updatedUri.toString());

						} else {
							icon_url_list.add(icon_url);
						}
					} catch (URISyntaxException e) {
						Log.e(TAG, "Could not parse icon URI: " + icon_url);
						e.printStackTrace();
					}
				}
			}

			printerCaps.putStringArrayList("printer-icon-urls", icon_url_list);
		}

		return printerCaps;
	}
}
