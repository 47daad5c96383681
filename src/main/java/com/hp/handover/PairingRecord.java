/*
 * Builds and reads a pairing MIME record whose payload is a four-byte pairing method, four-byte
 * flags, a two-byte length and a run of NUL-terminated connection strings with one extra closing
 * NUL. Setters fill the fields for getPayloadBytes, and parse fills them from a received payload
 * on its first call. getConnectionStrings splits the stored string back into items.
 */
package com.hp.handover;

import android.nfc.NdefRecord;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import com.hp.handover.util.ByteUtils;

/**
 * A Pairing record message instance.  This class is used to both generate an
 * NDEF record, and to parse such an NDEF record in to its constituent sub-fields
 */
public class PairingRecord extends CarrierRecord {

    final String className = this.getClass().getName();

    private NfcConstants.PairingMethod pairingMethod;
    /**
     * -1 marks the flags as unset, and four zero bytes are then written in their place.
     */
    private int flags = -1;
    private String connectionStrings;

    @Override
    byte getKind() {
        return 2;
    }

    PairingRecord(NdefRecord record) {
        super(record);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setPairingMethod(NfcConstants.PairingMethod pairingMethod) {
        this.pairingMethod = pairingMethod;
    }

    /**
     * Joins the list into one string, for example ["a","b"] becomes "a\0b\0\0"; a null list sets
     * the field to null, which leaves the length and string bytes null.
     */
    public void setConnectionStrings(ArrayList<String> strings) {
        if (strings != null) {
            connectionStrings = "";
            for (String string : strings) {
                connectionStrings += string + "\0";
            }
            connectionStrings += "\0";
        } else {
            connectionStrings = null;
        }
    }

    @Override
    byte[] getTypeBytes() {
        return NfcConstants.MIME_WSD_OOB_TYPE.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    byte[] getPayloadBytes() {
        // When no method is set, the default is four bytes ending in 3, the ProximityPairing
        // value.
        byte[] methodBytes = pairingMethod != null ? ByteUtils.intToBytes(pairingMethod.value) : new byte[]{0, 0, 0, (byte) NfcConstants.PairingMethod.ProximityPairing.value};
        byte[] flagBytes = flags == -1 ? new byte[]{0, 0, 0, 0} : ByteUtils.intToBytes(flags);
        byte[] lengthBytes = null;
        byte[] connectionBytes = null;
        if (connectionStrings != null) {
            // The length field is the string's char count, written as a short.
            lengthBytes = ByteUtils.shortToBytes((short)connectionStrings.length());
            connectionBytes = ByteUtils.stringToBytes(connectionStrings);
        }
        return ByteUtils.concat(methodBytes,
                ByteUtils.concat(flagBytes,
                ByteUtils.concat(lengthBytes, connectionBytes)));
    }

    @Override
    boolean parse() {
        if (!super.parse() && payload != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(payload, 0, payload.length);
            final byte[] methodBytes = ByteUtils.readBytes(stream, 4);
            final int methodType = ByteUtils.bytesToInt(methodBytes);
            // Any method value other than ProximityPairing's 3 leaves pairingMethod as it was,
            // which is null if it was never set.
            if (methodType == NfcConstants.PairingMethod.ProximityPairing.value) {
                pairingMethod = NfcConstants.PairingMethod.ProximityPairing;
            }
            final byte[] flagBytes = ByteUtils.readBytes(stream, 4);
            flags = ByteUtils.bytesToInt(flagBytes);
            final byte[] lengthBytes = ByteUtils.readBytes(stream, 2);
            int connectionStringSize = ByteUtils.bytesToShort(lengthBytes);
            // A length beyond the remaining bytes is logged and cut to what is left, so a declared
            // 40 with 12 bytes remaining reads only 12.
            if (connectionStringSize > stream.available()) {
                Log.e(className, "invalid length for connectionStringSize: " + connectionStringSize);
                connectionStringSize = stream.available();
            }
            if (connectionStringSize > 0) {
                connectionStrings = ByteUtils.bytesToString(ByteUtils.readBytes(stream, connectionStringSize));
            }
            this.parsed = true;
        }
        return this.parsed;
    }

    public NfcConstants.PairingMethod getPairingMethod() {
        return pairingMethod;
    }

    public int getFlags() {
        return this.flags;
    }

    public ArrayList<String> getConnectionStrings() {
        ArrayList<String> result = null;
        if (connectionStrings != null) {
            result = new ArrayList<>();
            // String.split drops trailing empty strings, so the closing NULs vanish: "a\0b\0\0"
            // yields [a, b], and "\0" from an empty list yields an empty list.
            for (String item : connectionStrings.split("\0")) {
                result.add(item);
            }
        }

        return result;
    }

}
