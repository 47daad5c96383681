/*
 * Base type for every record that can appear in a Handover Select message. It wraps the source
 * NdefRecord and keeps its id and payload. Subclasses supply the TNF, type and payload used when a
 * record is written back out. getHandoverSelectRecord turns an incoming NdefRecord into the
 * matching subclass, chosen by its TNF and its type string.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

public abstract class HandoverSelectRecord {
    protected NdefRecord mRecord;
    /**
     * Taken from the source record at construction; setRecordId can replace it, and getRecordId
     * returns it.
     */
    protected byte[] mRecordId;
    protected byte[] mRecordPayload;
    /**
     * The base parseRecord only reads this flag, so its result depends on whatever a subclass
     * sets.
     */
    protected boolean mRecordParsed = false;

    protected HandoverSelectRecord(NdefRecord record) {
    	mRecord = record;
        // A null record leaves the id null.
        if (record!= null)
            mRecordId = record.getId();
    }

    void setRecordId(byte[] recordId) {
        mRecordId = recordId;
    }

    /**
     * Parses the Handover select record data and initializes the fields.
     *
     */
    boolean parseRecord() {
    	// The payload is copied only while the flag is still false and a source record exists. The
    	// base method alone therefore returns false.
    	if (!mRecordParsed && (mRecord != null)) {
            mRecordPayload = mRecord.getPayload();
    	}
    	return mRecordParsed;
    }

    protected HandoverSelectRecord getHandoverSelectRecord(NdefRecord acRecord) {
        HandoverSelectRecord hsr = null;
        if (acRecord != null) {
            // Any TNF other than the two handled here yields null.
            switch (acRecord.getTnf()) {
            case NdefRecord.TNF_MIME_MEDIA:
                String mimeType =  StringUtil.bytesToString(acRecord.getType());
                // String comparisons are exact and case-sensitive; a MIME type that differs only
                // in letter case is not recognised.
                if (mimeType.equals("application/vnd.hp.netsvc")) {
                    hsr = new HPCurrentNetworkRecord(acRecord);
                } else {
                    if (mimeType.equals("application/vnd.wfa.p2p")) {
                        hsr =  new WiFiP2PCarrierConfigurationRecord(acRecord);
                    } else {
                        if (mimeType.equals("application/vnd.hp.io.cloud")) {
                            hsr =  new HPRegisteredCloudRecord(acRecord);
                        } else {
                            if (mimeType.equals("application/vnd.wfa.wsc")) {
                                hsr =  new WiFiProtectedSetupConfigurationTokenRecord(acRecord);
                            } else {
                                if (mimeType.equals("application/vnd.hp.io.wifi")) {
                                    hsr =  new HPWiFiAuxiliaryRecord(acRecord);
                                } else {
                                    if (mimeType.equals("application/vnd.hp.io.device")) {
                                        hsr =  new HPDeviceAttributesRecord(acRecord);
                                    } else if (mimeType.equals("application/vnd.ms-windows.wsd.oob")) {
                                        hsr =  new MicrosoftWSDPrintingRecord(acRecord);
                                    } else if (mimeType.equals("application/vnd.ms-windows.devicepairing")) {
                                        hsr =  new MicrosoftWindowsDevicePairingRecord(acRecord);
                                    }
                                }
                            }
                        }
                    }
                }
                // Without this break, control would fall into the well-known case and could
                // reassign hsr from the same type string.
                break;
            case NdefRecord.TNF_WELL_KNOWN:
                String type =  StringUtil.bytesToString(acRecord.getType());
                  // Well-known types are short names compared exactly, so "Cc" and "ac" map to
                  // different classes.
                  if (type.equals("Hs")) {
                    hsr = new FirstHandoverSelectRecord(acRecord);
                } else {
                    if (type.equals("Cc")) {
                        hsr = new ConnectedCarrierRecord(acRecord);
                    } else {
                        if (type.equals("ac")) {
                            hsr = new AlternativeCarrierRecord(acRecord);
                        } else {
                            if (type.equals("Ni")) {
                                hsr = new NetworkIdentityRecord(acRecord);
                            } else {
                                if (type.equals("V")) {
                                    hsr =  new VerbRecord(acRecord);
                                } else {
                                    if (type.equals("Di")) {
                                        hsr =  new DeviceInformationRecord(acRecord);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Null for an unrecognised type or a null input, so every caller must handle a null
        // result.
        return hsr;
    }

    /**
     * Together with getRecordTnf and getRecordPayload, this supplies the fields of the NdefRecord
     * built for output.
     */
    abstract byte[] getRecordType();

    byte[] getRecordId() {
        return mRecordId;
    }

    abstract byte getRecordTnf();

    abstract byte[] getRecordPayload();
}
