/*
 * Defines the fixed set of paper sizes, each carrying a string resource for its label, a width and
 * height in inches, and the media name printers use for it. A static alias table maps
 * printer-reported names to constants and feeds an EnumNameLookup. In that table, null marks a
 * name that is recognised but has no matching size, and generic names resolve to LETTER or A4.
 * findByDimensions scans every constant for an exact width and height match and falls back to
 * CUSTOM. Parcelling writes only the ordinal, and EnumCreator serves as the creator.
 */
package com.hp.eprint.media;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.android.print.R;
import com.hp.mobileprint.cloud.eprint.enums.EnumNameLookup.NameEntry;
import com.hp.mobileprint.cloud.eprint.enums.EnumNameLookup;
import com.hp.eprint.local.operation.raster.EnumCreator;
import com.hp.eprint.enums.EnumUtils;
import com.hp.eprint.preference.LocalizedOption;

/**
 * Known media sizes, with their dimensions in inches and the media name used by printers.
 * Printer media names are mapped to these values through a table of aliases.
 */
public enum MediaSize implements Parcelable, LocalizedOption {

    /**
     * Arguments are label resource, width, height and media name. For every constant the width is
     * never larger than the height, and findByDimensions takes height first, so callers must pass
     * the two values in that order.
     */
    LETTER(R.string._eprint_media_size_letter, 8.50f, 11.00f, "NaLetter_8.5x11in"),
    A4(R.string._eprint_media_size_a4, 8.267716f, 11.692914f, "IsoA4_210x297mm"),
    LEGAL(R.string._eprint_media_size_legal, 8.5f, 14f, "NaLegal_8.5x14in"),
    PHOTO(R.string._eprint_media_size_photo, 4f, 6f, "OmSmallPhoto_100x150mm"),
    A6(R.string._eprint_media_size_a6, 4.133858f, 5.8267717f, "IsoA6_105x148mm"),
    /**
     * CARD_4x6 has the same 4 by 6 dimensions as PHOTO, so findByDimensions can return only
     * whichever of the two SIZES holds first.
     */
    CARD_4x6(R.string._eprint_media_size_card_4X6, 4f, 6f, "NaIndex_4x6_4x6in"),
    B4(R.string._eprint_media_size_b4, 9.84252f, 13.897638f, "IsoB4_250x353mm"),
    B5(R.string._eprint_media_size_b5, 6.929134f, 9.84252f, "IsoB5_176x250mm"),
    OUFUKU_HAGAKI(R.string._eprint_media_size_oufuku, 5.8267717f, 7.874016f, "JpnOufuku_148x200mm"),
    HAGAKI(R.string._eprint_media_size_hagaki, 3.937008f, 5.8267717f, "JpnHagaki_100x148mm"),
    /**
     * Must stay below A6 because it reads A6's mediaName while being constructed. It shares A6's
     * name and dimensions, and the alias table maps that shared name to A6 alone.
     */
    A6_WITH_TEAR_OFF_TAB(R.string._eprint_media_size_a6_with_tear_off_tab, 4.133858f, 5.8267717f, A6
            .mediaName),
    PHOTO_5x7(R.string._eprint_media_size_photo_5X7, 5f, 7f, "Na_5x7_5x7in"),
    /**
     * The CD/DVD sizes have an empty media name, and neither appears in the alias table.
     */
    CDDVD_80(R.string._eprint_media_size_cddvd_80, 3f, 3f, ""),
    CDDVD_120(R.string._eprint_media_size_cddvd_120, 5f, 5f, ""),
    /**
     * A3 has a null mediaName, yet the alias table still reaches it through "IsoA3".
     */
    A3(R.string._eprint_media_size_a3, 11.574803f, 16.52756f, null),
    A5(R.string._eprint_media_size_a5, 5.8267717f, 8.267716f, "IsoA5_148x210mm"),
    LEDGER(R.string._eprint_media_size_ledger, 11.0f, 17.0f, "NaLedger_11x17in"),
    SUPERB(R.string._eprint_media_size_superb, 13.0f, 19.0f, "NaSuperB_13x19in"),
    EXECUTIVE(R.string._eprint_media_size_executive, 7.25f, 10.5f, "NaExecutive_7.25x10.5in"),
    FLSA(R.string._eprint_media_size_flsa, 8.5f, 13f, "NAFoolscap_8.5x13in"),
    /**
     * CUSTOM is the fallback result of findByDimensions. Its aspect ratio is 0f/0f, which float
     * arithmetic turns into NaN rather than an exception.
     */
    CUSTOM(R.string._eprint_media_size_custom, 0f, 0f, ""),
    ENVELOPE_NO_10(R.string._eprint_media_size_envelope_no_10, 4.12f, 9.50f, "NaNumber_10_4.125x9.5in"),
    ENVELOPE_A2(R.string._eprint_media_size_envelope_a2, 4.37f, 5.75f, "NaA2_4.375x5.75in"),
    ENVELOPE_C6(R.string._eprint_media_size_envelope_c6, 4.488189f, 6.377953f, "IsoC6_114x162mm"),
    ENVELOPE_DL(R.string._eprint_media_size_envelope_dl, 4.3307085f, 8.661417f, "IsoDl_110x220mm"),
    ENVELOPE_JPN3(R.string._eprint_media_size_envelope_jpn3, 4.7244096f, 9.251968f, "JpnChou3_120x235mm"),
    ENVELOPE_JPN4(R.string._eprint_media_size_envelope_jpn4, 3.543307f, 8.070867f, "JpnChou4_90x205mm"),
    PHOTO_4x8(R.string._eprint_media_size_photo_4X8, 4f, 8f, "CustomPhoto_4x8in"),
    PHOTO_4x12(R.string._eprint_media_size_photo_4X12, 4f, 12f, "CustomPhoto_4x12in"),
    PHOTO_L(R.string._eprint_media_size_l, 3.5f, 5f, "OmPhoto_89x127mm");

    /**
     * Fetched once at class initialisation so that each findByDimensions call only iterates over
     * it.
     */
    private static final MediaSize[] SIZES = EnumUtils.getValues(MediaSize.class);

    /**
     * Maps printer media names to constants. A null target marks a name that is recognised but has
     * no matching size. Some names appear twice, such as "NaArchC_18x24in" and B4's name next to
     * "IsoB4". How duplicates resolve depends on EnumNameLookup. Generic names ("Any", "BestIso",
     * "BestAnsi", "BestJis", "BestArchitecture") fall back to LETTER or A4.
     */
    private static final NameEntry[] NAME_ALIASES = new NameEntry[] {
            new NameEntry("NaGovtLetter_8x10in", null),
            new NameEntry(EXECUTIVE.mediaName, EXECUTIVE),
            new NameEntry(LEGAL.mediaName, LEGAL),
            new NameEntry(HAGAKI.mediaName, HAGAKI),
            new NameEntry(PHOTO_L.mediaName, PHOTO_L),
            new NameEntry(A4.mediaName, A4),
            new NameEntry(A6.mediaName, A6),
            new NameEntry(PHOTO.mediaName, PHOTO),
            new NameEntry(PHOTO_4x12.mediaName, PHOTO_4x12),
            new NameEntry(CARD_4x6.mediaName, CARD_4x6),
            new NameEntry(PHOTO_5x7.mediaName, PHOTO_5x7),
            new NameEntry(PHOTO_4x8.mediaName, PHOTO_4x8),
            new NameEntry(ENVELOPE_NO_10.mediaName, ENVELOPE_NO_10),
            new NameEntry(LETTER.mediaName, LETTER),
            new NameEntry(B5.mediaName, B5),
            new NameEntry(A5.mediaName, A5),
            new NameEntry(OUFUKU_HAGAKI.mediaName, OUFUKU_HAGAKI),
            new NameEntry("NaNumber_6_4.33x9.06in", null),
            new NameEntry("NaInvoice_5.5x8.5in", null),
            new NameEntry("JisB5_182x257mm", null),
            new NameEntry("NaIndex_5x8_5x8in", null),
            new NameEntry("NaIndex_3x5_3x5in", null),
            new NameEntry("NaMonarch_3.875x7.5in", null),
            new NameEntry(ENVELOPE_DL.mediaName, ENVELOPE_DL),
            new NameEntry("IsoC5_162x229mm", null),
            new NameEntry(ENVELOPE_C6.mediaName, ENVELOPE_C6),
            new NameEntry(ENVELOPE_A2.mediaName, ENVELOPE_A2),
            new NameEntry(ENVELOPE_JPN3.mediaName, ENVELOPE_JPN3),
            new NameEntry(ENVELOPE_JPN4.mediaName, ENVELOPE_JPN4),
            new NameEntry("CustomHpGreetingCardEnv_4.4x6in", null),
            new NameEntry("10x15", PHOTO),
            new NameEntry(FLSA.mediaName, FLSA),
            new NameEntry("JISB5R_257x182mm", null),
            new NameEntry("PRC_16k_195x270mm", null),
            new NameEntry("PRC_16k_184x260mm", null),
            new NameEntry("PRC_16k_197x273mm", null),
            new NameEntry("Any", LETTER),
            new NameEntry("IsoA0", null),
            new NameEntry("IsoA1", null),
            new NameEntry("IsoA2", null),
            new NameEntry("IsoA3", A3),
            new NameEntry("IsoA4", A4),
            new NameEntry(SUPERB.mediaName, SUPERB),
            new NameEntry("NaArchC_18x24in", null),
            new NameEntry("NaArchD_24x36in", null),
            new NameEntry("IsoB0", null),
            new NameEntry("IsoB1", null),
            new NameEntry("IsoB2", null),
            new NameEntry("IsoB3", null),
            new NameEntry("IsoB4", B4),
            new NameEntry("BestIso", A4),
            new NameEntry(LEDGER.mediaName, LEDGER),
            new NameEntry("NaC_17x22in", null),
            new NameEntry("NaD_22x34in", null),
            new NameEntry("NaE_34x44in", null),
            new NameEntry("NaF_44x68in", null),
            new NameEntry("BestAnsi", LETTER),
            new NameEntry("IsoC4_229x324mm", null),
            new NameEntry("IsoC3_324x458mm", null),
            new NameEntry("IsoC2_458x648mm", null),
            new NameEntry("IsoC1_648x917mm", null),
            new NameEntry("IsoC0_917x1297mm", null),
            new NameEntry("IsoB0_1000x1414mm", null),
            new NameEntry("IsoB1_707x1000mm", null),
            new NameEntry("IsoB2_500x707mm", null),
            new NameEntry("IsoB3_353x500mm", null),
            new NameEntry(B4.mediaName, B4),
            new NameEntry("BestJis", A4),
            new NameEntry("NaArchA_9x12in", null),
            new NameEntry("NaArchB_12x18in", null),
            new NameEntry("NaArchC_18x24in", null),
            new NameEntry("NaArchD_24x36in", null),
            new NameEntry("NaArchE_36x48in", null),
            new NameEntry("NaArchE1_30x42in", null),
            new NameEntry("NaArchE2_26x38in", null),
            new NameEntry("NaArchE3_27x39in", null),
            new NameEntry("BestArchitecture", LETTER),
            new NameEntry("Unknown", null),
    };

    /**
     * Built after NAME_ALIASES because static fields initialise in order. Swapping the two lines
     * would hand EnumNameLookup a null array.
     */
    private static final EnumNameLookup aliasLookup = new EnumNameLookup(NAME_ALIASES);

    /** {@link Parcelable} creator. */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new EnumCreator(MediaSize.class);

    /**
     * String resource id, resolved to text by getDisplayName.
     */
    private final int labelResId;
    public final float width;
    public final float height;
    /**
     * May be null (A3) or empty (the CD/DVD sizes and CUSTOM), so any code matching on it must
     * handle both cases.
     */
    public final String mediaName;

    /** Height divided by width. */
    private float aspectRatio;

    MediaSize(int labelResId, float width, float height, final String mediaName) {
        this.width = width;
        this.height = height;
        // Derived once here, so LETTER gets 11 / 8.5 ≈ 1.294 and A4 gets about 1.414.
        this.aspectRatio = height / width;
        this.mediaName = mediaName;
        this.labelResId = labelResId;
    }

    /**
     * Looks up a known size by exact dimensions.
     *
     * @return MediaSize with {@code height == comparedHeight} and
     * {@code width == comparedWidth}, {@code CUSTOM} if none matches
     */
    public static MediaSize findByDimensions(final float comparedHeight,
                                             final float comparedWidth) {
        // Returns the first hit in SIZES order, so for pairs with equal dimensions (PHOTO and
        // CARD_4x6, A6 and A6_WITH_TEAR_OFF_TAB) the earlier one always wins.
        for (MediaSize size : SIZES) {

            // Float equality is exact. findByDimensions(11f, 8.5f) yields LETTER, while (11.69f,
            // 8.27f) misses A4 and falls through to CUSTOM.
            if (size.height == comparedHeight && size.width == comparedWidth) {
                return size;
            }
        }

        // Also the result for (0f, 0f), because CUSTOM is the only constant that matches those
        // values.
        return CUSTOM;
    }

    /**
     * Localized display name.
     */
    @Override
    public final String getDisplayName(Context context) {
        // The string is resolved on every call, so the label follows the resources of the context
        // that is passed in.
        return context.getString(labelResId);
    }

    /**
     * Title for the media size option as a whole, identical for every constant.
     */
    public static CharSequence getClassTitle(Context context) {
        return context.getString(R.string._eprint_media_size);
    }

    @Override
    public final int describeContents() {
        // Nothing in the parcel is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reordering or inserting constants changes which size a
        // previously written integer stands for.
        dest.writeInt(this.ordinal());
    }

}
