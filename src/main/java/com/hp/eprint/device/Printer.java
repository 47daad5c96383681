/*
 * Holds one printer's identity and capabilities and carries it between components. It travels by
 * parcel (writeToParcel, and CREATOR reading back through readFromParcel in the same order), by
 * Java serialization, or field by field with copyFrom. Fields from discovery and from the ePrint
 * service sit side by side, and any of them may be null.
 */
package com.hp.eprint.device;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.eprint.job.DuplexMode;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A printer the user can send jobs to: found on the local network (address, discovery info),
 * known to the ePrint service (printer ID, email address, serial number), or both.
 */
public class Printer implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    public InetAddress address;
    public String printerId;
    public String email;
    public String serialNumber;
    public PrinterInfo discoveryInfo;
    private String name;
    private String model;
    /**
     * Set only by the discovery constructor, copyFrom and parcel reading, with no setter. A
     * printer built with the empty constructor therefore reports false.
     */
    private boolean duplexCapable;

    public static final Parcelable.Creator<Printer> CREATOR = new Parcelable.Creator<Printer>() {
        @Override
        public Printer createFromParcel(Parcel source) {
            Printer printer = new Printer();
            printer.readFromParcel(source);
            return printer;
        }

        @Override
        public Printer[] newArray(int size) {
            return new Printer[size];
        }
    };

    public Printer() {
    }

    public Printer(InetAddress address, String model, PrinterInfo discoveryInfo) {
        this.address = address;
        this.model = model;
        this.discoveryInfo = discoveryInfo;
        // getDuplexFromInfo sets bit 16 when the device ID reports a duplex unit.
        this.duplexCapable = (DuplexMode.getDuplexFromInfo(discoveryInfo) & 16) != 0;
    }

    public static PrinterStore getPrinterStore(Context context) {
        return new PrinterStore(context);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean hasEmail() {
        return email != null && email.length() > 0;
    }

    public boolean isDuplexCapable() {
        return duplexCapable;
    }

    /** LaserJet models take their media from other trays than inkjets. */
    public boolean isLaserJet() {
        // This is a case-sensitive substring test, and a null model gives false.
        return model != null && model.contains("LaserJet");
    }

    /**
     * Assigns references, so afterward both printers share the same address and discoveryInfo
     * objects.
     */
    public void copyFrom(Printer other) {
        address = other.address;
        printerId = other.printerId;
        email = other.email;
        serialNumber = other.serialNumber;
        discoveryInfo = other.discoveryInfo;
        name = other.name;
        model = other.model;
        duplexCapable = other.duplexCapable;
    }

    public void readFromParcel(Parcel source) {
        // A null array, written for a missing address, reads back as null. getByAddress rejects an
        // array whose length is neither 4 nor 16, and that case also leaves the address null.
        byte[] raw = source.createByteArray();
        try {
            address = raw == null ? null : InetAddress.getByAddress(raw);
        } catch (UnknownHostException e) {
            address = null;
        }
        // Fields must be read in exactly the order writeToParcel wrote them; changing the order on
        // one side alone mixes up the fields.
        printerId = source.readString();
        email = source.readString();
        serialNumber = source.readString();
        name = source.readString();
        model = source.readString();
        duplexCapable = source.readInt() != 0;
        discoveryInfo = (PrinterInfo) source.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw IP bytes are written, so a host name the InetAddress held does not survive
        // the parcel.
        dest.writeByteArray(address == null ? null : address.getAddress());
        dest.writeString(printerId);
        dest.writeString(email);
        dest.writeString(serialNumber);
        dest.writeString(name);
        dest.writeString(model);
        dest.writeInt(duplexCapable ? 1 : 0);
        // discoveryInfo travels as a Java-serialized object, which is why PrinterInfo implements
        // Serializable.
        dest.writeSerializable(discoveryInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The same printer: same serial number, or when either lacks one, same address. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Printer)) {
            return false;
        }
        Printer other = (Printer) o;
        // Example: two printers with serial "X1" are equal even at different addresses. If either
        // serial is null, they are equal only when this address is set and equals the other's.
        if (serialNumber != null && other.serialNumber != null) {
            return serialNumber.equals(other.serialNumber);
        }
        return address != null && address.equals(other.address);
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Display text falls back from the name (when not empty) to the model, then to the
        // address. A printer with none of these shows its email, or "null" when the email is
        // missing too.
        if (name != null && name.length() > 0) {
            return name;
        }
        if (model != null) {
            return model;
        }
        return address != null ? address.getHostAddress() : String.valueOf(email);
    }
}
