/*
 * Holds the settings for one print job, starting from fixed defaults (letter-size plain paper,
 * portrait, color, normal quality, no duplex, no margins, one copy) and overwriting each one that
 * a job Bundle supplies. Requested values are converted to print-service strings through
 * CloudBundleTranslation. When a capabilities Bundle is also given, the printer's supported lists
 * are passed along, and most settings are applied only if both Bundles carry the key. There are no
 * setters, so the values are fixed once a constructor returns and are read through the
 * IEPrintJobParams getters.
 */
package com.hp.mobileprint.cloud.eprint.job;

import android.os.Bundle;
import android.text.TextUtils;

import com.hp.mobileprint.common.MimeType;

/**
 * 
 * The class that facilitates parameters required for a print job.
 * 
 *
 */
public final class EPrintJobParams implements IEPrintJobParams {
	
	// Default values of attributes
	private String mediaSize = "NaLetter_8.5x11in";
    private String mediaType = "Plain";
    private String duplexMode = "None";
    private String orientation = "Portrait";
    private String colorMode = "Color";
    private String printQuality = "Normal";
    private String marginType = "None";
    private boolean fitToPage = false;
    private int numCopies = 1;

    /**
     * Keeps every default; the public constructors call it before applying a Bundle.
     */
    EPrintJobParams() {
    }
    
    public EPrintJobParams(Bundle eprintJobBundle) {
    	this();
    	updateJobParams(eprintJobBundle);
    }
    
    /**
     * Capability-aware path: a setting requested in eprintJobBundle is ignored when capabilities
     * lacks the matching key.
     */
    public EPrintJobParams(Bundle eprintJobBundle, Bundle capabilities) {
    	this();
    	updateJobParams(eprintJobBundle, capabilities);
    }
    
    /**
     * Orientation, fit-to-page and copies come from the job Bundle alone; full bleed is gated on
     * the boolean "full-bleed-supported" capability rather than on a list.
     */
    private void updateJobParams(Bundle eprintBundle, Bundle capabilities) {
    	if(eprintBundle.containsKey("media-size-name") &&
           capabilities.containsKey("media-size-name")) {
    		mediaSize = CloudBundleTranslation.getEprintMediaSizeValue(capabilities.getStringArrayList("media-size-name"),
                                                                       eprintBundle.getString("media-size-name"));
    	}
    	if(eprintBundle.containsKey("media-type") &&
           capabilities.containsKey("media-type")) {
    		mediaType = CloudBundleTranslation.getEprintMediaType(capabilities.getStringArrayList("media-type"),
                                                                  eprintBundle.getString("media-type"));
    	}
    	if(eprintBundle.containsKey("sides") &&
    	   capabilities.containsKey("sides")) {
    		// Duplex is forced to "None" for exactly one file that is not multi-page, while a null
    		// list or any other file count goes through translation. Example: one name whose
    		// extension maps to an image type gives "None", but two files use the requested
    		// "sides".
    		String[] fileList = eprintBundle.getStringArray("file-list");
    		if (fileList == null || fileList.length != 1 || isMultiPageFormat(fileList[0])) {
    			duplexMode = CloudBundleTranslation.getEprintDuplex(capabilities.getStringArrayList("sides"),
            	                                                    eprintBundle.getString("sides"));
    		} else {
    			// single-file image should use "None" duplex mode
        		duplexMode = "None";
    		}
    	}
    	if(eprintBundle.containsKey("orientation-requested")) {
    		orientation = CloudBundleTranslation.getEprintOrientation(eprintBundle.getString("orientation-requested"));
    	}
    	if(eprintBundle.containsKey("print-color-mode") &&
           capabilities.containsKey("print-color-mode")) {
    		colorMode = CloudBundleTranslation.getEprintColorMode(capabilities.getStringArrayList("print-color-mode"),
                                                                  eprintBundle.getString("print-color-mode"));
    	}
    	if(eprintBundle.containsKey("print-quality") &&
           capabilities.containsKey("print-quality")) {
    		printQuality = CloudBundleTranslation.getEprintPrintQuality(capabilities.getStringArrayList("print-quality"),
                                                                        eprintBundle.getString("print-quality"));
    	}
    	if(eprintBundle.containsKey("full-bleed") &&
           capabilities.containsKey("full-bleed-supported")) {
    		marginType = CloudBundleTranslation.getEprintMarginType(capabilities.getBoolean("full-bleed-supported"),
                                                                eprintBundle.getString("full-bleed"));
    	}
    	if(eprintBundle.containsKey("fit-to-page")) {
    		// Bundle.getBoolean and getInt return false and 0 when the stored value has another
    		// type, so a mistyped "copies" entry yields 0 copies.
    		fitToPage = eprintBundle.getBoolean("fit-to-page");
    	}
    	if(eprintBundle.containsKey("copies")) {
    		numCopies = eprintBundle.getInt("copies");
    	}
    }
    
    /**
     * Applies each key that is present, with no capability filtering; a null Bundle leaves all
     * defaults in place.
     */
    private void updateJobParams(Bundle eprintBundle) {
    	if (eprintBundle != null) {
    		if(eprintBundle.containsKey("full-bleed")) {
    			marginType = CloudBundleTranslation.getEprintMarginType(eprintBundle.getString("full-bleed"));
    		}
    		if(eprintBundle.containsKey("print-quality")) {
    			printQuality = CloudBundleTranslation.getEprintPrintQuality(eprintBundle.getString("print-quality"));
    		}
    		if(eprintBundle.containsKey("sides")) {
    			duplexMode = CloudBundleTranslation.getEprintDuplex(eprintBundle.getString("sides"));
    		}
    		if(eprintBundle.containsKey("copies")) {
    			numCopies = eprintBundle.getInt("copies");
    		}
    		if(eprintBundle.containsKey("orientation-requested")) {
    			orientation = CloudBundleTranslation.getEprintOrientation(eprintBundle.getString("orientation-requested"));
    		}
    		if(eprintBundle.containsKey("media-size-name")) {
    			mediaSize = CloudBundleTranslation.getEprintMediaSizeValue(eprintBundle.getString("media-size-name"));
    		}
    		if(eprintBundle.containsKey("media-type")) {
    			mediaType = CloudBundleTranslation.getEprintMediaType(eprintBundle.getString("media-type"));
    		}
    		if(eprintBundle.containsKey("print-color-mode")) {
    			colorMode = CloudBundleTranslation.getEprintColorMode(eprintBundle.getString("print-color-mode"));
    		}
    		if(eprintBundle.containsKey("fit-to-page")) {
    			fitToPage = eprintBundle.getBoolean("fit-to-page");
    		}
    	}
    }

	@Override
	public String getMediaType() {
		return mediaType;
	}

	@Override
	public String getMediaSize() {
		return mediaSize;
	}

	@Override
	public String getOrientation() {
		return orientation;
	}

	@Override
	public String getColorMode() {
		return colorMode;
	}

	@Override
	public String getDuplexMode() {
		return duplexMode;
	}

	@Override
	public String getPrintQuality() {
		return printQuality;
	}

	@Override
	public String getMarginType() {
		return marginType;
	}

	@Override
	public int getNumCopies() {
		return numCopies;
	}

	@Override
	public boolean getFitToPage() {
		return fitToPage;
	}
	
	/**
	 * True only for a non-empty name whose extension does not map to an image MIME type; an empty
	 * or null name counts as single-page.
	 */
	private boolean isMultiPageFormat (String filename) {
		return !TextUtils.isEmpty(filename) && !MimeType.isImageType(MimeType.getMimeTypeFromExtension(filename));
	}
}
