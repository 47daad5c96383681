package com.hp.handover;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.ArrayList;

import com.hp.handover.util.ByteUtils;

/**
 * The Handover Negotiation Wifi Service Record describes the services offered over Wi-Fi. It is an
 * HP-specific record and should not be confused with Wi-Fi Protected Setup records or other NFC
 * Forum-defined net svc records.
 *
 *
 * @see com.hp.handover.AlternateCarrierRecord
 * @see com.hp.handover.CarrierRecord
 *
 */
public class WifiRecord extends NfcRecord {
    /**
     * The type(s) of service discovered.
     */
    private ArrayList<NfcConstants.FunctionType> types;

    /**
     * Initializes this object.
     *
     * @param record the unparsed record bytes.
     *
     * See also NfcRecord
     */
    WifiRecord(NdefRecord record) {
        // The raw record is stored; types stays null until parse() or setTypes().
        super(record);
    }

    /**
     * Gets this record's kind (also referred to as 'Type Name Format', or TNF).
     *
     * @return 2, the TNF of a MIME media record.
     */
    @Override
    byte getKind() {
        return 2;
    }

    /**
     * Sets this record's types.
     *
     * @param types One or more {@link com.hp.handover.NfcConstants.FunctionType}s.
     */
    public void setTypes(ArrayList<NfcConstants.FunctionType> types) {
        this.types = types;
    }

    /**
     * Gets this record's type bytes.
     *
     * @return the record type name, an HP-specific record type.
     */
    @Override
    byte[] getTypeBytes() {
        return "application/vnd.hp.io.wifi".getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Gets this record's payload bytes.
     *
     * @return the payload for this record.
     */
    @Override
    byte[] getPayloadBytes() {
        //  Service types tag
        byte[] serviceTypeEntry = ByteUtils.toBytes((short) 9479);
        // The flags are ORed into one byte; with no types, 1 is sent.
        byte serviceTypes;
        if (types != null && types.size() > 0) {
            serviceTypes = 0;
            for (NfcConstants.FunctionType type : types) {
                serviceTypes |= type.value;
            }
        } else {
            //  Default flags when no types were given
            serviceTypes = 1;
        }

        // The payload is a single entry: tag 9479, length 1, and the flag byte.
        return ByteUtils.concat(serviceTypeEntry, new byte[]{0, 1, serviceTypes});
    }

    /**
     * Parses the TLVs looking for known service parameters.
     *
     * @return <b>true</b> if the payload was successfully parsed.
     */
    @Override
    boolean parse() {
        // Unlike the two carrier records, this class extends NfcRecord directly.
        if (!super.parse() && payload != null) {
            final TlvReader reader = new TlvReader(payload, false);
            for (TlvEntry entry = reader.next(); entry != null; entry = reader.next()) {
                switch (entry.getTag()) {
                    case 9479: { // service types
                        byte[] value = entry.getValue();
                        if (value != null) {
                            // A value whose length is not 1 is skipped, and types stays unchanged.
                            if (value.length == 1) {
                                byte flags = value[0];
                                this.types = new ArrayList<NfcConstants.FunctionType>();

                                if ((flags & NfcConstants.FunctionType.Print.value) == NfcConstants.FunctionType.Print.value) {
                                    types.add(NfcConstants.FunctionType.Print);
                                }
                                if ((flags & NfcConstants.FunctionType.Scan.value) == NfcConstants.FunctionType.Scan.value) {
                                    types.add(NfcConstants.FunctionType.Scan);
                                }
                                if ((flags & NfcConstants.FunctionType.PrinterControl.value) == NfcConstants.FunctionType.PrinterControl.value) {
                                    types.add(NfcConstants.FunctionType.PrinterControl);
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // This is set even if the types tag was absent, in which case getTypes() returns null.
            parsed = true;
        }
        return parsed;
    }

    /**
     * Gets this record's service types(s).
     *
     * @return the {@link com.hp.handover.NfcConstants.FunctionType}s.
     */
    public ArrayList<NfcConstants.FunctionType> getTypes() {
        return types;
    }

}
