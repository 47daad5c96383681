/*
 * Base class for every handover record: it keeps the source NDEF record and its id, and it maps a
 * record's type name format and type string to a concrete subclass. It defines a two-step parse,
 * in which the base loads the payload and each subclass decodes it and sets parsed. Subclasses
 * also supply the type and payload bytes for building outgoing records.
 */
package com.hp.handover;

import android.nfc.NdefRecord;

import com.hp.handover.util.ByteUtils;

public abstract class NfcRecord {

    /**
     * May be null; in that case the constructor leaves id null and parse loads no payload.
     */
    protected NdefRecord record;
    protected byte[] id;
    protected byte[] payload;
    /**
     * Only subclasses set this, after decoding, so it keeps the same payload from being decoded
     * twice.
     */
    protected boolean parsed = false;

    abstract byte getKind();

    protected NfcRecord(NdefRecord record) {
        this.record = record;
        if (record != null) {
            this.id = record.getId();
        }
    }

    protected NfcRecord createFromRecord(NdefRecord record) {
        NfcRecord result = null;

        if (record != null) {
            // Well-known and MIME types are both matched by their type string; any other type name
            // format, or an unmatched string, leaves the result null.
            switch (record.getTnf()) {
                case NdefRecord.TNF_WELL_KNOWN:
                    String wellKnownType = ByteUtils.bytesToString(record.getType());
                    if (wellKnownType.equals(NfcConstants.TNF_HS_TYPE)) {
                        result = new HandoverSelectRecord(record);
                    } else if (wellKnownType.equals(NfcConstants.TNF_CC_TYPE)) {
                        result = new CarrierConfigRecord(record);
                    } else if (wellKnownType.equals(NfcConstants.TNF_AC_TYPE)) {
                        result = new AlternateCarrierRecord(record);
                    } else if (wellKnownType.equals(NfcConstants.TNF_NI_TYPE)) {
                        result = new PrinterInfoRecord(record);
                    } else if (wellKnownType.equals(NfcConstants.TNF_V_TYPE)) {
                        result = new WfdsPrintRecord(record);
                    } else if (wellKnownType.equals(NfcConstants.TNF_DI_TYPE)) {
                        result = new DeviceInfoRecord(record);
                    }
                    break;
                case NdefRecord.TNF_MIME_MEDIA:
                    String mimeType = ByteUtils.bytesToString(record.getType());
                    if (mimeType.equals(NfcConstants.MIME_NETSVC_TYPE)) {
                        result = new NetSvcRecord(record);
                    } else if (mimeType.equals(NfcConstants.MIME_WFA_P2P_TYPE)) {
                        result = new WifiP2pRecord(record);
                    } else if (mimeType.equals(NfcConstants.MIME_IO_CLOUD_TYPE)) {
                        result = new CloudRecord(record);
                    } else if (mimeType.equals(NfcConstants.MIME_WFA_WSC_TYPE)) {
                        result = new WifiCredentialRecord(record);
                    } else if (mimeType.equals(NfcConstants.MIME_IO_WIFI_TYPE)) {
                        result = new WifiRecord(record);
                    } else if (mimeType.equals(NfcConstants.MIME_IO_DEVICE_TYPE)) {
                        result = new DeviceRecord(record);
                    } else if (mimeType.equals(NfcConstants.MIME_WSD_OOB_TYPE)) {
                        result = new PairingRecord(record);
                    } else if (mimeType.equals(NfcConstants.MIME_DEVICE_PAIRING_TYPE)) {
                        result = new DeviceNameRecord(record);
                    }
                    break;
                default:
                    // unsupported TNF
            }

        }

        return result;
    }


    /**
     * Replaces any id copied from the source record in the constructor.
     */
    void setId(byte[] id) {
        this.id = id;
    }

    abstract byte[] getTypeBytes();
    abstract byte[] getPayloadBytes();

    /**
     * Copies the payload only while parsed is false and returns the flag unchanged, so the first
     * call returns false, which tells the subclass to decode; the base never sets parsed itself.
     */
    boolean parse() {
        if (!this.parsed) {
            if (this.record != null) {
                this.payload = record.getPayload();
            }
        }

        return this.parsed;
    }

    byte[] getId() {
        return this.id;
    }

}
