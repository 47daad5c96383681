/*
 * Describes one printer input bin as an immutable Parcelable value: its bin type, enabled flag,
 * tray support and media name maps, media size and type, how the bin is supported, and a display
 * name. The Parcel constructor reads the fields in exactly the order writeToParcel writes them.
 * The two nested enums parcel themselves as ordinals through EnumCreator. InputBinSupported pairs
 * each tray kind with a numeric value, a localized label and a table of alias names.
 */
package com.hp.eprint.device;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.android.print.R;
import com.hp.eprint.enums.EnumUtils;
import com.hp.eprint.enums.StringMap;
import com.hp.eprint.local.operation.raster.EnumCreator;
import com.hp.eprint.media.MediaSize;
import com.hp.eprint.media.MediaType;
import com.hp.eprint.preference.LocalizedOption;
import com.hp.mobileprint.cloud.eprint.enums.EnumNameLookup.NameEntry;
import com.hp.mobileprint.cloud.eprint.enums.EnumNameLookup;

import java.util.NoSuchElementException;

/**
 * Represents an Input Bin.
 */

public class InputBin implements Parcelable{

    /**
     * The class loader passed to readParcelable so nested Parcelable fields can be recreated.
     */
    private static final ClassLoader classLoader = InputBin.class.getClassLoader();
    private static final String[] duplexModes = new String[] { "AutoDuplex", "Duplex", "None", "Simplex", "ManualDuplex" };
    private final InputBinType binType;
    private final boolean enabled;
    private final StringMap traySupportMap;
    private final String displayName;
    private final MediaSize mediaSize;
    private final StringMap mediaNameMap;
    private final MediaType mediaType;
    private MediaSize[] mediaSizes = null;
    private MediaType[] mediaTypes = null;
    private final InputBinSupported supportedBin;

    /**
     * The read order (binType, enabled, traySupportMap, mediaSize, mediaNameMap, mediaType,
     * supportedBin, displayName) matches writeToParcel; a change in either must be made in both.
     */
    InputBin(Parcel in){
        this.binType = in.readParcelable(classLoader);
        // Any nonzero value reads back as enabled.
        this.enabled = (in.readInt() != 0);
        this.traySupportMap = in.readParcelable(classLoader);
        this.mediaSize = in.readParcelable(classLoader);
        this.mediaNameMap = in.readParcelable(classLoader);
        this.mediaType = in.readParcelable(classLoader);
        this.supportedBin = in.readParcelable(classLoader);
        this.displayName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.binType, flags);
        // Enabled is written as 1 and disabled as 0.
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeParcelable(this.traySupportMap, flags);
        dest.writeParcelable(this.mediaSize, flags);
        dest.writeParcelable(this.mediaNameMap, flags);
        dest.writeParcelable(this.mediaType, flags);
        dest.writeParcelable(this.supportedBin, flags);
        dest.writeString(this.displayName);
    }

    /**
     * Android finds a Parcelable's factory through this public static field named CREATOR.
     */
    public final static Parcelable.Creator CREATOR = new InputBinCreator();

    public enum InputBinType implements Parcelable {
        GENERIC_MEDIA("GenericMedia"),
        PHOTO("Photo");

        private final String wireName;

        InputBinType(String wireName) {
            this.wireName = wireName;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, so the order of the constants is part of the parcel
            // format.
            dest.writeInt(ordinal());
        }

        public final static Parcelable.Creator CREATOR = new EnumCreator(InputBinType.class);

    }

    /**
     * Describes how an input bin is supported.
     */
    public enum InputBinSupported implements Parcelable, LocalizedOption {
        /**
         * The second argument is the value that fromValue matches; the values are not contiguous
         * and jump from 7 to 14, then to 101 and 102.
         */
        MAIN_TRAY(R.string._eprint_input_bin_main, 1),
        MANUAL_FEEDER(R.string._eprint_input_bin_manual, 2),
        MANUAL_ENVELOPE_FEEDER(R.string._eprint_input_bin_manual_env, 3),
        SECONDARY_TRAY(R.string._eprint_input_bin_secondary, 4),
        HAGAKI_DUPLEXER_TRAY(R.string._eprint_input_bin_hagaki_duplexer, 5),
        PHOTO_TRAY(R.string._eprint_input_bin_photo, 6),
        AUTOMATIC_TRAY(R.string._eprint_input_bin_automatic, 7),
        CDDVD_TRAY(R.string._eprint_input_bin_cddvd, 14),
        ADF(R.string._eprint_input_bin_adf, 101),
        FLATBED(R.string._eprint_input_bin_flatbed, 102);

        private final int labelResId;
        private final int value;

        /**
         * The constants are fetched once into this array, which fromValue scans.
         */
        private static final InputBinSupported[] allValues = EnumUtils.getValues(
                InputBinSupported.class);

        /**
         * Several names share one constant, such as AutoSelect and PrinterSelect for
         * AUTOMATIC_TRAY, and Tray1 maps to MANUAL_FEEDER while Tray2 maps to MAIN_TRAY; names
         * paired with null have no matching constant.
         */
        private static final NameEntry[] aliases = {
                new NameEntry("AutoSelect", AUTOMATIC_TRAY),
                new NameEntry("ADF", ADF),
                new NameEntry("CdTray", CDDVD_TRAY),
                new NameEntry("EnvFeed", MANUAL_ENVELOPE_FEEDER),
                new NameEntry("External", null),
                new NameEntry("Flatbed", FLATBED),
                new NameEntry("ManualFeed", MANUAL_FEEDER),
                new NameEntry("MultiPurpose_Tray", null),
                new NameEntry("Other", null),
                new NameEntry("PhotoTray", PHOTO_TRAY),
                new NameEntry("PrinterSelect", AUTOMATIC_TRAY),
                new NameEntry("RearManualFeed", null),
                new NameEntry("RearTray", null),
                new NameEntry("Roll1", null),
                new NameEntry("Roll2", null),
                new NameEntry("Roll3", null),
                new NameEntry("Roll4", null),
                new NameEntry("Tray1", MANUAL_FEEDER),
                new NameEntry("Tray2", MAIN_TRAY),
                new NameEntry("Tray3", SECONDARY_TRAY),
                new NameEntry("Tray4", null),
                new NameEntry("Tray5", null),
                new NameEntry("Tray6", null),
                new NameEntry("Tray7", null),
                new NameEntry("Tray8", null),
                new NameEntry("Tray9", null),
                new NameEntry("Tray10", null),
                new NameEntry("Tray11", null),
                new NameEntry("Tray12", null),
                new NameEntry("Tray13", null),
                new NameEntry("Tray14", null),
                new NameEntry("Tray15", null),
                new NameEntry("MainTray", MAIN_TRAY),
                new NameEntry("AlternateTray", SECONDARY_TRAY)
        };

        private static final EnumNameLookup aliasMap = new EnumNameLookup(aliases);

        InputBinSupported(int labelResId, int value) {
            this.labelResId = labelResId;
            this.value = value;
        }

        /**
         * Linear scan by numeric value: fromValue(14) returns CDDVD_TRAY, and fromValue(8) matches
         * nothing and throws NoSuchElementException with 8 in the message.
         */
        public static InputBinSupported fromValue(int value) {
            InputBinSupported[] bins = allValues;
            int i = bins.length;
            for (int j = 0; ; j++) {
                if (j >= i) {

                    throw new NoSuchElementException("Value not present: " + value);
                }
                InputBinSupported bin = bins[j];
                if (bin.value == value) {
                    return bin;
                }
            }
        }

        public static CharSequence getClassTitle(Context context) {
            // One label shared by the whole option group, rather than by a single bin.
            return context.getString(R.string._eprint_input_bin);
        }

        public final int getValue() {
            return this.value;
        }

        @Override
        public final String getLabel(Context context) {
            // The label is resolved through the given context at call time, so it follows that
            // context's current locale.
            return context.getString(this.labelResId);
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public final static Parcelable.Creator CREATOR = new EnumCreator(InputBinSupported.class);
    }
}
