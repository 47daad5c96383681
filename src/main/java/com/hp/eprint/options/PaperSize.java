/*
 * Enumerates paper sizes with their stored name, portrait dimensions in inches, a photo flag, and
 * label and icon resources. fromName turns a stored name back into a constant, and getDefault
 * picks Letter or A4 from the locale. The borderless, croppable, flexible, fixed-size and
 * inkjet-only queries all answer from the same photo flag.
 */
package com.hp.eprint.options;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.info.PrintJobInfo;

import java.util.Locale;

/** Paper size option; width and height are in inches, portrait. */
public enum PaperSize implements PrintJobInfo {

    LETTER("NaLetter_8.5x11in", 8.5f, 11.0f, false, R.string.cPaperSizeLetter, R.drawable.ic_setting_option_icon_letter),
    /**
     * Metric sizes are converted at 25.4 mm per inch: 210 / 25.4 = 8.267716.
     */
    A4("IsoA4_210x297mm", 8.267716f, 11.692914f, false, R.string.cPaperSizeA4, R.drawable.ic_setting_option_icon_a4),
    LEGAL("NaLegal_8.5x14in", 8.5f, 14.0f, false, R.string.cPaperSizeLegal, R.drawable.ic_setting_option_icon_legal),
    /**
     * Several sizes carry 0 as their icon id.
     */
    A5("IsoA5_148x210mm", 5.8267717f, 8.267716f, false, R.string.cPaperSizeA5, 0),
    ISO_B4("IsoB4_250x353mm", 9.84252f, 13.897638f, false, R.string.cPaperSizeIsoB4, 0),
    ISO_B5("IsoB5_176x250mm", 6.929134f, 9.84252f, false, R.string.cPaperSizeIsoB5, 0),
    JIS_B4("JisB4_257x364mm", 10.11811f, 14.330709f, false, R.string.cPaperSizeJisB4, 0),
    JIS_B5("JisB5_182x257mm", 7.165354f, 10.11811f, false, R.string.cPaperSizeJisB5, 0),
    SUPER_B("NaSuperB_13x19in", 13.0f, 19.0f, false, R.string.cPaperSizeSuperB, 0),
    SIZE_3x5("NaIndex_3x5_3x5in", 3.0f, 5.0f, true, R.string.cPaperSize3x5, R.drawable.ic_setting_option_icon_3_5_5),
    SIZE_3_5x5("Na_3.5x5_3.5x5in", 3.5f, 5.0f, true, R.string.cPaperSize3_5x5, R.drawable.ic_setting_option_icon_3_5_5),
    /**
     * Same dimensions and label as SIZE_3_5x5 but a different stored name, so fromName tells the
     * two apart.
     */
    SIZE_3_5x5_CLOUD("OmPhoto_89x127mm", 3.5f, 5.0f, true, R.string.cPaperSize3_5x5, R.drawable.ic_setting_option_icon_3_5_5),
    SIZE_4x6("NaIndex_4x6_4x6in", 4.0f, 6.0f, true, R.string.cPaperSize4x6, R.drawable.ic_setting_option_icon_4x6),
    SIZE_5x7("Na_5x7_5x7in", 5.0f, 7.0f, true, R.string.cPaperSize5x7, R.drawable.ic_setting_option_icon_5_7),
    /**
     * CUSTOM has zero width and height.
     */
    CUSTOM("", 0.0f, 0.0f, false, R.string.cCustom, 0);

    private final String name;
    /**
     * Portrait inches: across the constants, width is never larger than height.
     */
    private final float width, height;
    private final int labelResId, iconResId;
    /** Photo sizes print borderless on inkjets, and the picture is cropped to them. */
    private final boolean photo;

    PaperSize(String name, float width, float height, boolean photo, int labelResId, int iconResId) {
        this.name = name;
        this.photo = photo;
        this.width = width;
        this.height = height;
        this.labelResId = labelResId;
        this.iconResId = iconResId;
    }

    /** Unknown or null names fall back to CUSTOM. */
    public static PaperSize fromName(String name) {
        for (PaperSize size : values()) {
            if (size.name.equals(name)) return size;
        }
        return CUSTOM;
    }

    /** Letter where the locale's country uses it (North America), A4 elsewhere. */
    public static PaperSize getDefault() {
        // Uses the default locale's country code, not its language; any country other than US, CA
        // or MX, including none, gives A4.
        String country = Locale.getDefault().getCountry();
        return "US".equals(country) || "CA".equals(country) || "MX".equals(country) ? LETTER : A4;
    }

    public String getDisplayName(Context context) {
        // Same as getLabel.
        return getLabel(context);
    }

    public boolean isBorderless() {
        return photo;
    }

    public boolean supportsBorderless() {
        return photo;
    }

    public boolean isCroppable() {
        return photo;
    }

    public boolean isFlexible() {
        return photo;
    }

    public boolean isFixedSize() {
        return photo;
    }

    public boolean isInkjetOnly() {
        return photo;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(labelResId);
    }

    @Override
    public boolean isSelected() {
        // Always false; the enum does not track which option is selected.
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
