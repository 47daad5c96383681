/*
 * Defines the media types the app offers, each with a localized label and flags saying whether the
 * type allows duplex and borderless printing. A static alias table maps the many media type names
 * printers report onto these few constants and feeds an EnumNameLookup. Parcelling writes only the
 * ordinal, and EnumCreator acts as the creator.
 */
package com.hp.eprint.media;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.android.print.R;
import com.hp.mobileprint.cloud.eprint.enums.EnumNameLookup.NameEntry;
import com.hp.mobileprint.cloud.eprint.enums.EnumNameLookup;
import com.hp.eprint.local.operation.raster.EnumCreator;
import com.hp.eprint.preference.LocalizedOption;

/**
 * Known media types.  Printer media type names are mapped to these values through a table of
 * aliases.
 */
public enum MediaType implements Parcelable, LocalizedOption {

    /**
     * Arguments are label resource, supportsDuplex and supportsBorderless. Only PLAIN and PREMIUM
     * allow duplex, and TRANSPARENCY, AUTO and CDDVD are the only types without borderless.
     */
    PLAIN(R.string._eprint_media_type_plain, true, true),
    PREMIUM(R.string._eprint_media_type_premium, true, true),
    PHOTO(R.string._eprint_media_type_photo, false, true),
    TRANSPARENCY(R.string._eprint_media_type_transparency, false, false),
    HIGHRES_PHOTO(R.string._eprint_media_type_highres_photo, false, true),
    AUTO(R.string._eprint_media_type_auto, false, false),
    ADVANCED_PHOTO(R.string._eprint_media_type_advanced_photo, false, true),
    CDDVD(R.string._eprint_media_type_cddvd, false, false),
    BROCHURE(R.string._eprint_media_type_brochure, false, true);

    /**
     * No entry targets AUTO, ADVANCED_PHOTO or CDDVD, so those three cannot come from a printer
     * name through this table. "Unknown" maps to null, marking a name that is recognised but has
     * no match. The table must follow the constants it references.
     */
    private static final NameEntry[] ALIASES = new NameEntry[] {
           new NameEntry("Plain", PLAIN),
           new NameEntry("Bond", PREMIUM),
           new NameEntry("Speciality", PREMIUM),
           new NameEntry("Transparency", TRANSPARENCY),
           new NameEntry("TransparencyInkjet", TRANSPARENCY),
           new NameEntry("LightGlossy", BROCHURE),
           new NameEntry("MatteBrochure", PREMIUM),
           new NameEntry("HPMatte90gsm", PREMIUM),
           new NameEntry("HPMatte105gsm", PREMIUM),
           new NameEntry("HPMatte120gsm", PREMIUM),
           new NameEntry("HPMatte160gsm", PREMIUM),
           new NameEntry("HPCover", BROCHURE),
           new NameEntry("HPGlossy130gsm", BROCHURE),
           new NameEntry("HPGlossy160gsm", BROCHURE),
           new NameEntry("HPGlossy220", BROCHURE),
           new NameEntry("HPPhoto", PHOTO),
           new NameEntry("Light", PLAIN),
           new NameEntry("Intermediate", PLAIN),
           new NameEntry("Midweight", PLAIN),
           new NameEntry("Heavy", PREMIUM),
           new NameEntry("HeavyGlossy", BROCHURE),
           new NameEntry("ExtraHeavyGloss", BROCHURE),
           new NameEntry("ExtraHeavy", BROCHURE),
           new NameEntry("CardGlossy", BROCHURE),
           new NameEntry("ColorTransparency", TRANSPARENCY),
           new NameEntry("Labels", PLAIN),
           new NameEntry("Letterhead", PREMIUM),
           new NameEntry("Envelope", PLAIN),
           new NameEntry("HeavyEnvelope", PREMIUM),
           new NameEntry("PrePrinted", PLAIN),
           new NameEntry("Prepunched", PLAIN),
           new NameEntry("Color", PREMIUM),
           new NameEntry("Recycled", PLAIN),
           new NameEntry("Rough", PLAIN),
           new NameEntry("HeavyRough", BROCHURE),
           new NameEntry("ToughPaper", BROCHURE),
           new NameEntry("Vellum", PREMIUM),
           new NameEntry("HPPhotoPlus", HIGHRES_PHOTO),
           new NameEntry("Glossy", BROCHURE),
           new NameEntry("GlossyBrochure", BROCHURE),
           new NameEntry("HeavyweightCoated", BROCHURE),
           new NameEntry("HPBrightWhiteInkjet", PREMIUM),
           new NameEntry("BrightWhiteBond", PREMIUM),
           new NameEntry("PhotoGloss", HIGHRES_PHOTO),
           new NameEntry("MatteFilm", PREMIUM),
           new NameEntry("TranslucentBond", PREMIUM),
           new NameEntry("PhotoMatte", HIGHRES_PHOTO),
           new NameEntry("AdhesivePolypropyleneMatte", PREMIUM),
           new NameEntry("GenericNaturalTracing", PLAIN),
           new NameEntry("GenericNaturalTracing65gsm", PLAIN),
           new NameEntry("AdhesiveVinyl", PREMIUM),
           new NameEntry("HPCoated", PREMIUM),
           new NameEntry("Coated", PREMIUM),
           new NameEntry("HPRecycledBond", PREMIUM),
           new NameEntry("HPUniversalSemiGlossPhoto", HIGHRES_PHOTO),
           new NameEntry("HPSuperHeavyweightPlusMatte", BROCHURE),
           new NameEntry("BacklitMaterial", PREMIUM),
           new NameEntry("HPNaturalTracing", PREMIUM),
           new NameEntry("SuperHeavyweightCoated", BROCHURE),
           new NameEntry("TransparentClearFilm", TRANSPARENCY),
           new NameEntry("PhotoSemiGlossSatin", PHOTO),
           new NameEntry("Cling", PREMIUM),
           new NameEntry("AdhesivePaper", PREMIUM),
           new NameEntry("AdhesivePolypropyleneSatin", PREMIUM),
           new NameEntry("HPHeavyweightCoated", BROCHURE),
           new NameEntry("HPUniversalBond", PREMIUM),
           new NameEntry("HPUniversalHighGlossPhoto", HIGHRES_PHOTO),
           new NameEntry("Unknown", null)
    };

    /**
     * Placed after ALIASES because static fields initialise in textual order; placed earlier, it
     * would receive a null array.
     */
    private static final EnumNameLookup aliasLookup = new EnumNameLookup(ALIASES);

    /** {@link Parcelable} creator. */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new EnumCreator(MediaType.class);

    /**
     * Public and final, so callers read the flag directly rather than through an accessor.
     */
    public final boolean supportsDuplex;
    /**
     * String resource id, resolved by getDisplayName.
     */
    private final int labelResId;
    /**
     * Assigned only by the constructor in this class.
     */
    private boolean supportsBorderless;

    MediaType(int labelResId, final boolean supportsDuplex, final boolean supportsBorderless) {
        this.labelResId = labelResId;
        this.supportsDuplex = supportsDuplex;
        this.supportsBorderless = supportsBorderless;
    }

    /**
     * Title for the media type option as a whole, identical for every constant.
     */
    public static CharSequence getClassTitle(Context context) {
        return context.getString(R.string._eprint_media_type);
    }

    /**
     * Localized display name.
     */
    @Override
    public final String getDisplayName(Context context) {
        // Resolved on each call from the resources of the context that is passed in.
        return context.getString(labelResId);
    }

    @Override
    public final int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is stored, so changing the order of the constants changes which type an
        // already written integer decodes to.
        dest.writeInt(this.ordinal());
    }

}
