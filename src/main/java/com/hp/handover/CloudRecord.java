package com.hp.handover;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.ArrayList;

import com.hp.handover.util.ByteUtils;

/**
 * The CloudRecord is used to advertise this device's cloud services to another device.
 *
 * @see com.hp.handover.CarrierRecord
 *
 */
public class CloudRecord extends CarrierRecord {
    /**
     * The service's version.
     */
    private int version;
    /**
     * The short-hand identifier for the services that are of interest on the server.
     */
    private ArrayList<NfcConstants.FunctionType> types;
    /**
     * The advertised name of the cloud service service that can be user friendly for human identification.
     */
    private String serviceName;

    /**
     * Initializes this object.
     *
     * @param r the unparsed record bytes.
     *               <p/>
     *               See also CarrierRecord
     */
    CloudRecord(NdefRecord r) {
        // The bytes are stored for a later parse() call.
        super(r);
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
     * Sets the advertised name of the cloud service that can be user friendly for human identification.
     *
     * @param name The name of the service.
     */
    public void setServiceName(String name) {
        serviceName = name;
    }

    /**
     * Sets the short-hand identifier for the services that are of interest on the server.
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
        return "application/vnd.hp.io.cloud".getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Gets this record's payload bytes.
     *
     * @return the payload for this record.
     */
    @Override
    byte[] getPayloadBytes() {
        // The service name uses tag 9478 here, not 9481 as in NetSvcRecord.
        byte[] ssid = ByteUtils.encodeString(serviceName, null, 0);

        // The version entry is written as raw bytes: tag 0x104A (4170), length 1, value 16 (0x10).
        byte[] values = new byte[]{
                0x10, 0x4a, // version tag (4170)
                0x00, 0x01, // length
                0x10        // version number
        };

        // A null name leaves this entry out, and concat skips it.
        byte[] ssidEntry =
                ssid != null ?
                        ByteUtils.concat(
                                ByteUtils.concat(
                                        new byte[]{0x25, 0x06}, // service name tag (9478)
                                        ByteUtils.toBytes((short)ssid.length)),
                                ssid) :
                        null;

        //  Service types tag
        byte[] serviceTypeEntry = ByteUtils.toBytes((short) 9479);
        // The flags are ORed together; an empty or null list sends 1.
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

        // This writes tag 9479, length 1, then the flag byte, in the same layout the parser
        // expects.
        return ByteUtils.concat(values, ByteUtils.concat(ssidEntry, new byte[]{
                serviceTypeEntry[0], serviceTypeEntry[1],
                0x00, 0x01, serviceTypes
        }));
    }

    /**
     * Parses the TLVs looking for known service parameters.
     *
     * @return <b>true</b> if the payload was successfully parsed.
     */
    @Override
    boolean parse() {
        // Parsing runs only once, and only with a payload; later calls return the stored result.
        if (!super.parse() && payload != null) {
            final TlvReader reader = new TlvReader(payload, false);
            for (TlvEntry entry = reader.next(); entry != null; entry = reader.next()) {
                switch (entry.getTag()) {
                    case 4170: { // version
                        byte[] value = entry.getValue();
                        if (value != null && value.length > 0) {
                            // Only the first byte of the version value is kept.
                            this.version = value[0];
                        }
                        break;
                    }
                    case 9479: { // service types
                        byte[] value = entry.getValue();
                        if (value != null) {
                            // A types entry longer than 1 byte is ignored.
                            if (value.length == 1) {
                                final byte flags = value[0];
                                this.types = new ArrayList<NfcConstants.FunctionType>();

                                // Each flag bit maps back to one FunctionType; unknown bits are
                                // lost.
                                if ((flags & NfcConstants.FunctionType.Print.value) == NfcConstants.FunctionType.Print.value) {
                                    this.types.add(NfcConstants.FunctionType.Print);
                                }
                                if ((flags & NfcConstants.FunctionType.Scan.value) == NfcConstants.FunctionType.Scan.value) {
                                    this.types.add(NfcConstants.FunctionType.Scan);
                                }
                                if ((flags & NfcConstants.FunctionType.PrinterControl.value) == NfcConstants.FunctionType.PrinterControl.value) {
                                    this.types.add(NfcConstants.FunctionType.PrinterControl);
                                }
                            }
                        }
                        break;
                    }
                    case 9478: { // service name
                        byte[] value = entry.getValue();
                        if (value != null) {
                            this.serviceName = ByteUtils.decodeString(value);
                        }
                        break;
                    }
                }
            }
            // This counts as parsed even when no tag matched.
            parsed = true;
        }
        return parsed;
    }

    /**
     * Gets this record's version number.
     *
     * @return the version number.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Gets this record's advertised service name for the service.
     *
     * @return the advertised service name.
     */
    public String getServiceName() {
        return serviceName;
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
