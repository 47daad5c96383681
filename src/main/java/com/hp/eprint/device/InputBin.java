package com.hp.eprint.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.eprint.enums.StringMap;
import com.hp.eprint.media.MediaSize;
import com.hp.eprint.media.MediaType;

/**
 * Represents an Input Bin.
 */

public class InputBin implements Parcelable{

    private static final ClassLoader classLoader = InputBin.class.getClassLoader();
    /**
     * Not read by the code shown here.
     */
    private static final String[] duplexModes = new String[] { "AutoDuplex", "Duplex", "None", "Simplex", "ManualDuplex" };
    private final InputBin$InputBinType binType;
    private final boolean enabled;
    private final StringMap traySupportMap;
    private final String displayName;
    private final MediaSize mediaSize;
    private final StringMap mediaNameMap;
    private final MediaType mediaType;
    /**
     * Not part of the parcel, so these are null in any copy read from a Parcel.
     */
    private MediaSize[] mediaSizes = null;
    private MediaType[] mediaTypes = null;
    private final InputBin$InputBinSupported supportedBin;

    /**
     * Must read fields in exactly the order writeToParcel writes them; any change must be made on
     * both sides.
     */
    InputBin(Parcel in){
        this.binType = in.readParcelable(classLoader);
        // Read as an int while written as a byte; Parcel stores both in a 4-byte slot, so the
        // value carries across.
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
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeParcelable(this.traySupportMap, flags);
        dest.writeParcelable(this.mediaSize, flags);
        dest.writeParcelable(this.mediaNameMap, flags);
        dest.writeParcelable(this.mediaType, flags);
        dest.writeParcelable(this.supportedBin, flags);
        dest.writeString(this.displayName);
    }

    public final static Parcelable.Creator CREATOR = new InputBinCreator();

}
