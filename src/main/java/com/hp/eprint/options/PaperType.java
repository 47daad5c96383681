/*
 * Models a paper type as a free-form name from which a kind, label and icon are derived.
 * fromString maps empty input and the two known names to the shared PLAIN and PHOTO instances and
 * builds a new instance for any other name. Equality, hashing and ordering use the name alone, so
 * a rebuilt instance with a known name equals the shared one.
 */
package com.hp.eprint.options;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.hp.android.print.R;
import com.hp.android.print.job.info.PrintJobInfo;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Model class for 'Paper Type' option */
public class PaperType implements PrintJobInfo, Serializable, Comparable {

    @IntDef({KIND_PLAIN, KIND_PHOTO})
    @Retention(RetentionPolicy.SOURCE)
    @interface PaperTypeMarker {}

    public static final int KIND_PLAIN = 500, KIND_PHOTO = 501;
    /** Plain paper type name */
    public static final String PLAIN_NAME = "Plain";

    /** Photo paper type name */
    public static final String PHOTO_NAME = "HPPhoto";

    private static final String PHOTO_KEYWORD = "photo";

    public static final PaperType PLAIN = new PaperType(PLAIN_NAME);
    public static final PaperType PHOTO = new PaperType(PHOTO_NAME);

    private String name;
    private int labelResId, iconResId, kind;

    private PaperType(@NonNull String name) {
        this.name = name;
        // Any name containing photo in any case counts as photo paper, e.g. HPPhoto lowers to
        // hpphoto. Every other name, known or not, gets the plain label and icon.
        this.kind = this.name.toLowerCase().contains(PHOTO_KEYWORD) ? KIND_PHOTO : KIND_PLAIN;
        switch (kind) {
            case KIND_PHOTO:
                labelResId = R.string.cPhotoPaper;
                iconResId = R.drawable.ic_setting_option_icon_type_photo;
                break;
            case KIND_PLAIN:
                labelResId = R.string.cPlainPaper;
                iconResId = R.drawable.ic_setting_option_icon_type_plain;
        }
    }

    /**
     * Gives a plain-named instance that equals PLAIN.
     */
    public PaperType() {
        this(PLAIN_NAME);
    }

    public static PaperType fromString(String name) {
        // TextUtils.isEmpty covers both null and empty input.
        if (TextUtils.isEmpty(name) || PLAIN.name.equals(name)) return PLAIN;
        else {
            return PHOTO.name.equals(name) ? PHOTO : new PaperType(name);
        }
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    /** Compares {@link #name}s */
    public int compareByName(@NonNull PaperType another) {
        return name.compareTo(another.name);
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(labelResId);
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    public boolean matchesName(String name) {
        return this.name.equals(name);
    }

    @PaperTypeMarker
    public int getKind() {
        return kind;
    }

    /**
     * Casts without checking, so comparing with a non-PaperType throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object obj) {
        return compareByName((PaperType) obj);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PaperType paperType = (PaperType) o;
        return name.equals(paperType.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 11 + 37;
    }

    @Override
    public String toString() {
        return name;
    }

}
