package com.hp.eprint.media;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.android.print.R;
import com.hp.eprint.enums.EnumAlias;
import com.hp.eprint.enums.EnumConstants;
import com.hp.eprint.enums.EnumCreator;
import com.hp.eprint.preference.LocalizedOption;

/**
 * Known media types.  Printer media type names are mapped to these values through a table of
 * aliases.
 */
public enum MediaType implements Parcelable, LocalizedOption {

    /**
     * Each constant takes its label resource, then whether duplex is allowed, then whether
     * borderless printing is allowed. Only PLAIN and PREMIUM permit duplex.
     */
    PLAIN(R.string._eprint_media_type_plain, true, true),
    PREMIUM(R.string._eprint_media_type_premium, true, true),
    PHOTO(R.string._eprint_media_type_photo, false, true),
    TRANSPARENCY(R.string._eprint_media_type_transparency, false, false),
    HIGHRES_PHOTO(R.string._eprint_media_type_highres_photo, false, true),
    /**
     * AUTO allows neither duplex nor borderless.
     */
    AUTO(R.string._eprint_media_type_auto, false, false),
    ADVANCED_PHOTO(R.string._eprint_media_type_advanced_photo, false, true),
    CDDVD(R.string._eprint_media_type_cddvd, false, false),
    BROCHURE(R.string._eprint_media_type_brochure, false, true);

    /**
     * Maps printer media type names to constants. Many printer types collapse onto one value. For
     * example, "Letterhead", "Vellum" and "Cling" all become PREMIUM, so the original name is lost
     * after lookup. The names must match what the printer reports.
     */
    private static final EnumAlias[] ALIASES = new EnumAlias[] {
           new EnumAlias("Plain", PLAIN),
           new EnumAlias("Bond", PREMIUM),
           new EnumAlias("Speciality", PREMIUM),
           new EnumAlias("Transparency", TRANSPARENCY),
           new EnumAlias("TransparencyInkjet", TRANSPARENCY),
           new EnumAlias("LightGlossy", BROCHURE),
           new EnumAlias("MatteBrochure", PREMIUM),
           new EnumAlias("HPMatte90gsm", PREMIUM),
           new EnumAlias("HPMatte105gsm", PREMIUM),
           new EnumAlias("HPMatte120gsm", PREMIUM),
           new EnumAlias("HPMatte160gsm", PREMIUM),
           new EnumAlias("HPCover", BROCHURE),
           new EnumAlias("HPGlossy130gsm", BROCHURE),
           new EnumAlias("HPGlossy160gsm", BROCHURE),
           new EnumAlias("HPGlossy220", BROCHURE),
           new EnumAlias("HPPhoto", PHOTO),
           new EnumAlias("Light", PLAIN),
           new EnumAlias("Intermediate", PLAIN),
           new EnumAlias("Midweight", PLAIN),
           new EnumAlias("Heavy", PREMIUM),
           new EnumAlias("HeavyGlossy", BROCHURE),
           new EnumAlias("ExtraHeavyGloss", BROCHURE),
           new EnumAlias("ExtraHeavy", BROCHURE),
           new EnumAlias("CardGlossy", BROCHURE),
           new EnumAlias("ColorTransparency", TRANSPARENCY),
           new EnumAlias("Labels", PLAIN),
           new EnumAlias("Letterhead", PREMIUM),
           new EnumAlias("Envelope", PLAIN),
           new EnumAlias("HeavyEnvelope", PREMIUM),
           new EnumAlias("PrePrinted", PLAIN),
           new EnumAlias("Prepunched", PLAIN),
           new EnumAlias("Color", PREMIUM),
           new EnumAlias("Recycled", PLAIN),
           new EnumAlias("Rough", PLAIN),
           new EnumAlias("HeavyRough", BROCHURE),
           new EnumAlias("ToughPaper", BROCHURE),
           new EnumAlias("Vellum", PREMIUM),
           new EnumAlias("HPPhotoPlus", HIGHRES_PHOTO),
           new EnumAlias("Glossy", BROCHURE),
           new EnumAlias("GlossyBrochure", BROCHURE),
           new EnumAlias("HeavyweightCoated", BROCHURE),
           new EnumAlias("HPBrightWhiteInkjet", PREMIUM),
           new EnumAlias("BrightWhiteBond", PREMIUM),
           new EnumAlias("PhotoGloss", HIGHRES_PHOTO),
           new EnumAlias("MatteFilm", PREMIUM),
           new EnumAlias("TranslucentBond", PREMIUM),
           new EnumAlias("PhotoMatte", HIGHRES_PHOTO),
           new EnumAlias("AdhesivePolypropyleneMatte", PREMIUM),
           new EnumAlias("GenericNaturalTracing", PLAIN),
           new EnumAlias("GenericNaturalTracing65gsm", PLAIN),
           new EnumAlias("AdhesiveVinyl", PREMIUM),
           new EnumAlias("HPCoated", PREMIUM),
           new EnumAlias("Coated", PREMIUM),
           new EnumAlias("HPRecycledBond", PREMIUM),
           new EnumAlias("HPUniversalSemiGlossPhoto", HIGHRES_PHOTO),
           new EnumAlias("HPSuperHeavyweightPlusMatte", BROCHURE),
           new EnumAlias("BacklitMaterial", PREMIUM),
           new EnumAlias("HPNaturalTracing", PREMIUM),
           new EnumAlias("SuperHeavyweightCoated", BROCHURE),
           new EnumAlias("TransparentClearFilm", TRANSPARENCY),
           new EnumAlias("PhotoSemiGlossSatin", PHOTO),
           new EnumAlias("Cling", PREMIUM),
           new EnumAlias("AdhesivePaper", PREMIUM),
           new EnumAlias("AdhesivePolypropyleneSatin", PREMIUM),
           new EnumAlias("HPHeavyweightCoated", BROCHURE),
           new EnumAlias("HPUniversalBond", PREMIUM),
           new EnumAlias("HPUniversalHighGlossPhoto", HIGHRES_PHOTO),
           new EnumAlias("Unknown", null)
    };

    /**
     * Must follow ALIASES: static fields initialise in declaration order, so moving this line
     * above the array would pass null.
     */
    private static final EnumConstants aliasLookup = new EnumConstants(ALIASES);

    /** {@link Parcelable} creator. */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new EnumCreator(MediaType.class);

    /**
     * Public and final, so callers read it directly. It is fixed per constant.
     */
    public final boolean supportsDuplex;
    private final int labelResId;
    /**
     * Unlike supportsDuplex, this is neither final nor public. It is only ever set in the
     * constructor.
     */
    private boolean supportsBorderless;

    MediaType(int labelResId, final boolean supportsDuplex, final boolean supportsBorderless) {
        this.labelResId = labelResId;
        this.supportsDuplex = supportsDuplex;
        this.supportsBorderless = supportsBorderless;
    }

    public static CharSequence getClassTitle(Context context) {
        return context.getString(R.string._eprint_media_type);
    }

    /**
     * Localized display name.
     */
    @Override
    public final String getDisplayName(Context context) {
        return context.getString(labelResId);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal crosses the parcel, so constant order is part of the parcel format.
        // Inserting or reordering constants mis-decodes parcels written by another build.
        dest.writeInt(this.ordinal());
    }

}
