/*
 * Holds one job's settings as int codes and flags for the printer library, and converts them to
 * and from a Bundle keyed by IPP-style names. getJobParams maps each code to its name through the
 * mapping tables. updateJobParams maps names back and writes only what it can resolve.
 * is_designjet picks the media size table in both directions, so it must be set before either
 * call; the copy constructor sets it.
 */
package com.hp.mobileprint.jni;

import android.content.Context;
import android.os.Bundle;

import com.hp.mobileprint.common.JobParamsHolder;

import java.lang.ref.WeakReference;

/**
 * The settings of one print job as the printer library takes them. The native side fills the
 * defaults; the request extras then overwrite them under the same keys the capabilities use.
 */
public class wPrintJobParams implements JobParamsHolder {
    /**
     * Defaults: one copy, color, one-sided and automatic orientation; the other ints start at 0,
     * flags false and strings null.
     */
    public int num_copies = 1;
    public int borderless;
    public int media_size;
    public int media_tray;
    public int media_type;
    public int color_space = ColorModeMappings.COLOR;
    public int quality;
    public int duplex = SidesMappings.ONE_SIDED;
    public int orientation_requested = OrientationMappings.AUTO;
    public String document_category;
    public boolean fit_to_page;
    public boolean fill_page;
    public boolean media_ready_used;
    public boolean pin_printing_supported;
    public boolean pin_printing_required;
    public boolean enable_pin_printing;
    public boolean is_designjet;
    public int pcl_override;
    public String page_range;

    /**
     * The copy constructor shares this same reference with the copy.
     */
    private final WeakReference<Context> context;

    public wPrintJobParams(WeakReference<Context> context) {
        this.context = context;
    }

    /**
     * A copy of the given defaults, to be changed for one job.
     */
    public wPrintJobParams(wPrintJobParams defaults, boolean isDesignJet) {
        this.context = defaults.context;
        this.num_copies = defaults.num_copies;
        this.borderless = defaults.borderless;
        this.media_size = defaults.media_size;
        this.media_tray = defaults.media_tray;
        this.media_type = defaults.media_type;
        this.color_space = defaults.color_space;
        this.quality = defaults.quality;
        this.duplex = defaults.duplex;
        this.orientation_requested = defaults.orientation_requested;
        this.document_category = defaults.document_category;
        this.fit_to_page = defaults.fit_to_page;
        this.fill_page = defaults.fill_page;
        this.media_ready_used = defaults.media_ready_used;
        this.pin_printing_supported = defaults.pin_printing_supported;
        this.pin_printing_required = defaults.pin_printing_required;
        this.enable_pin_printing = defaults.enable_pin_printing;
        this.pcl_override = defaults.pcl_override;
        this.page_range = defaults.page_range;
        // is_designjet comes from the argument, not from the defaults, so one set of defaults can
        // serve both size tables.
        this.is_designjet = isDesignJet;
    }

    @Override
    public Bundle getJobParams() {
        Bundle params = new Bundle();
        params.putInt("copies", num_copies);
        // Any non-zero borderless value reads as on.
        params.putString("full-bleed", borderless != 0 ? "on" : "off");
        params.putString("media-size-name", is_designjet
                ? WPrintDesignjetPaperSizeMappings.getPaperSizeName(media_size)
                : MediaSizes.getSizeName(media_size));
        // An unknown tray or type code stores null under its key.
        params.putString("media-source", WPrintPaperTrayMappings.getPaperTrayName(media_tray));
        params.putString("media-type", WPrintPaperTypeMappings.getPaperTypeName(media_type));
        params.putString("print-color-mode", ColorModeMappings.getModeName(color_space));
        params.putString("print-quality", QualityMappings.getQualityName(quality));
        params.putString("sides", SidesMappings.getSidesName(duplex));
        params.putString("orientation-requested", OrientationMappings.getOrientationName(orientation_requested));
        params.putString("print-document-category", document_category);
        params.putBoolean("fit-to-page", fit_to_page);
        params.putBoolean("fill-page", fill_page);
        params.putBoolean("pin-printing", enable_pin_printing);
        // page-range is left out entirely when unset, unlike the other string keys, which may hold
        // null.
        if (page_range != null) {
            params.putString("page-range", page_range);
        }
        return params;
    }

    /**
     * Keys the bundle does not hold, and names no table knows, leave the value as it was.
     */
    @Override
    public void updateJobParams(Bundle bundle) {
        // A null bundle changes nothing. Example: copies 3 and media-source photo set num_copies
        // to 3 and media_tray to 2, leaving every other field as it was.
        if (bundle == null) {
            return;
        }
        // getInt falls back to the current value, so a missing key changes nothing.
        num_copies = bundle.getInt("copies", num_copies);
        if (bundle.containsKey("full-bleed")) {
            // Any value other than on, including null, turns full-bleed off.
            borderless = "on".equals(bundle.getString("full-bleed")) ? 1 : 0;
        }
        int value = is_designjet
                ? WPrintDesignjetPaperSizeMappings.getPaperSizeValue(bundle.getString("media-size-name"))
                : MediaSizes.getSizeValue(bundle.getString("media-size-name"));
        // Only a non-negative result replaces the size.
        if (value >= 0) media_size = value;
        // The tray code is the name's index: media-source manual gives 4, while an unknown or
        // missing name gives -1 and no change.
        value = indexOf(WPrintPaperTrayMappings.getAllPaperTrayNames(), bundle.getString("media-source"));
        if (value >= 0) media_tray = value;
        value = indexOf(WPrintPaperTypeMappings.getAllPaperTypeNames(), bundle.getString("media-type"));
        if (value >= 0) media_type = value;
        value = ColorModeMappings.getModeValue(bundle.getString("print-color-mode"));
        if (value >= 0) color_space = value;
        if (bundle.containsKey("print-quality")) {
            // Quality takes QualityMappings' result whenever the key is present, with no check on
            // the returned value, unlike the other mapped fields.
            quality = QualityMappings.getQualityValue(bundle.getString("print-quality"));
        }
        value = SidesMappings.getSidesValue(bundle.getString("sides"));
        if (value >= 0) duplex = value;
        value = OrientationMappings.getOrientationValue(bundle.getString("orientation-requested"));
        if (value >= 0) orientation_requested = value;
        if (bundle.containsKey("print-document-category")) {
            // A present key with a null value clears the category; page-range below works the same
            // way.
            document_category = bundle.getString("print-document-category");
        }
        fit_to_page = bundle.getBoolean("fit-to-page", fit_to_page);
        fill_page = bundle.getBoolean("fill-page", fill_page);
        enable_pin_printing = bundle.getBoolean("pin-printing", enable_pin_printing);
        if (bundle.containsKey("page-range")) {
            page_range = bundle.getString("page-range");
        }
    }

    /**
     * Tray and type codes are their place in the mapping tables.
     */
    private static int indexOf(java.util.List<String> names, String name) {
        // A null name gives -1 without searching.
        return name == null ? -1 : names.indexOf(name);
    }
}
