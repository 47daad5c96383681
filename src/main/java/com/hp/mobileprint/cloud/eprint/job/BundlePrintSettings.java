/*
 * Holds the print options for one job as strings, plus a copy count and a fit-to-page flag, each
 * starting from the default in its field initializer. One public constructor copies each option
 * present in a settings Bundle through its AttributeMapper conversion. The other also consults a
 * capabilities Bundle, so that most options are taken only through the matching supported-value
 * check, and a lone file whose type cannot be printed is forced to sides None. The getters expose
 * the result through JobSettings.
 */
package com.hp.mobileprint.cloud.eprint.job;

import android.os.Bundle;
import android.text.TextUtils;

import com.hp.mobileprint.common.MimeType;

public final class BundlePrintSettings implements JobSettings {

    private String mediaSize = "NaLetter_8.5x11in";
    private String mediaType = "Plain";
    private String sides = "None";
    private String orientation = "Portrait";
    private String colorMode = "Color";
    private String printQuality = "Normal";
    private String fullBleed = "None";
    private boolean fitToPage = false;
    private int copies = 1;

    /**
     * Leaves every field at its initializer default; both public constructors call it first so
     * that any key absent from the bundles keeps that default.
     */
    BundlePrintSettings() {
        // empty
    }

    public BundlePrintSettings(Bundle settings) {
        this();
        readSettings(settings);
    }

    public BundlePrintSettings(Bundle settings, Bundle capabilities) {
        this();
        mergeSettings(settings, capabilities);
    }

    /**
     * A null bundle, or one without a given key, leaves the matching field at its default; each
     * present string value goes through its AttributeMapper conversion, while copies and
     * fit-to-page are taken as is.
     */
    private void readSettings(Bundle settings) {
        if (settings != null) {
            if (settings.containsKey("full-bleed")) {
                fullBleed = AttributeMapper.toMarginLess(settings
                        .getString("full-bleed"));
            }
            if (settings.containsKey("print-quality")) {
                printQuality = AttributeMapper.toPrintQuality(settings
                        .getString("print-quality"));
            }
            if (settings.containsKey("sides")) {
                sides = AttributeMapper.toDuplex(settings
                        .getString("sides"));
            }
            if (settings.containsKey("copies")) {
                // No range check is made here, so whatever int the bundle holds, including zero or
                // a negative number, becomes the copy count.
                copies = settings.getInt("copies");
            }
            if (settings.containsKey("orientation-requested")) {
                orientation = AttributeMapper.toOrientation(settings
                        .getString("orientation-requested"));
            }
            if (settings.containsKey("media-size-name")) {
                mediaSize = AttributeMapper.toMediaSize(settings
                        .getString("media-size-name"));
            }
            if (settings.containsKey("media-type")) {
                mediaType = AttributeMapper.toMediaType(settings
                        .getString("media-type"));
            }
            if (settings.containsKey("print-color-mode")) {
                colorMode = AttributeMapper.toPrintColor(settings
                        .getString("print-color-mode"));
            }
            if (settings.containsKey("fit-to-page")) {
                fitToPage = settings.getBoolean("fit-to-page");
            }
        }
    }

    /**
     * Both bundles are dereferenced without a null check, so neither may be null. Media size,
     * media type, sides, color mode and quality change only when the key is in both bundles, and
     * full bleed needs the capabilities key full-bleed-supported; orientation, fit-to-page and
     * copies follow the request alone.
     */
    private void mergeSettings(Bundle settings, Bundle capabilities) {
        if (settings.containsKey("media-size-name")
                && capabilities.containsKey("media-size-name")) {
            mediaSize = AttributeMapper.toMediaSizeIfSupported(capabilities
                    .getStringArrayList("media-size-name"), settings
                    .getString("media-size-name"));
        }
        if (settings.containsKey("media-type")
                && capabilities.containsKey("media-type")) {
            mediaType = AttributeMapper.toMediaTypeIfSupported(capabilities
                    .getStringArrayList("media-type"), settings
                    .getString("media-type"));
        }
        if (settings.containsKey("sides")
                && capabilities.containsKey("sides")) {
        	String[] fileList = settings.getStringArray("file-list");
        	// Example: a file-list with two names, or no file-list at all, keeps the requested
        	// sides; a list with exactly one name that isPrintableFile rejects drops to None.
        	if( ( null == fileList ) || ( 1 != fileList.length ) || isPrintableFile( fileList[0] ) ) {
        		// use the requested sides setting unless the job is a single non-printable file
        		sides = AttributeMapper.toDuplexIfSupported(capabilities
        				.getStringArrayList("sides"), settings
        				.getString("sides"));
        	} else {
        		// a single non-printable file is never duplexed
        		sides = "None";
        	}
        }
        if (settings.containsKey("orientation-requested")) {
            orientation = AttributeMapper
                    .toOrientation(settings.getString("orientation-requested"));
        }
        if (settings.containsKey("print-color-mode")
                && capabilities.containsKey("print-color-mode")) {
            colorMode = AttributeMapper.toPrintColorIfSupported(capabilities
                    .getStringArrayList("print-color-mode"), settings
                    .getString("print-color-mode"));
        }
        if (settings.containsKey("print-quality")
                && capabilities.containsKey("print-quality")) {
            printQuality = AttributeMapper.toQualityIfSupported(capabilities
                    .getStringArrayList("print-quality"), settings
                    .getString("print-quality"));
        }
        if (settings.containsKey("full-bleed")
                && capabilities.containsKey("full-bleed-supported")) {
            fullBleed = AttributeMapper.toMarginSetting(capabilities
                    .getBoolean("full-bleed-supported"), settings
                    .getString("full-bleed"));
        }
        if (settings.containsKey("fit-to-page")) {
            fitToPage = settings.getBoolean("fit-to-page");
        }
        if(settings.containsKey("copies")) {
            copies = settings.getInt("copies");
        }
    }

    /**
     * Null or empty names count as not printable; otherwise the type is looked up from the file
     * name, and only an octet-stream result is rejected.
     */
    private boolean isPrintableFile(String uncertainFile) {
    	boolean isPrintable = false;

    	if(!TextUtils.isEmpty(uncertainFile)) {
    		MimeType uncertainMimeType = MimeType.fromFileName(uncertainFile);
    		// An unknown type is an octet stream, which does not print.
    		if(!MimeType.isOctetStream(uncertainMimeType)) {
    			isPrintable = true;
    		}
    	}
    	
    	return isPrintable;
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
    public String getSides() {
        return sides;
    }

    @Override
    public String getPrintQuality() {
        return printQuality;
    }

    @Override
    public String getFullBleed() {
        return fullBleed;
    }

    @Override
    public int getCopies() {
        return copies;
    }

    @Override
    public boolean isFitToPage() {
        return fitToPage;
    }

}
