/*
 * Builds and reads the NDEF MIME record "application/vnd.hp.io.cloud". Its payload carries a
 * version TLV, the printer's cloud URI and a one-byte functionality bit mask. getRecordPayload
 * emits the fixed version TLV, the URI TLV when the URI encodes to bytes, and the functionality
 * TLV. parseRecord walks the stored payload with a TLVProcessor and sets the version, URI and
 * functionality list. The setters feed serialisation and the getters report what parsing found.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class HPRegisteredCloudRecord extends CarrierRecord {
    /**
     * Version is indicated in each of the records.
     */
    private int mVersion;
    /**
     * Cloud URI of the printer, carried as ASCII text.
     */
    private String mCloudURI;
    /**
     * Functionality offered by the printer, written as a bit mask of the individual values.
     */
    private ArrayList<NdefCommonConstants.HPFunctionality> mFunctionality;

    HPRegisteredCloudRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
    }

    @Override
    byte getRecordTnf() {
        return NdefRecord.TNF_MIME_MEDIA;
    }

    @Override
    byte[] getRecordType() {
        return "application/vnd.hp.io.cloud".getBytes(Charset.forName("UTF-8"));
    }

    @Override
    byte[] getRecordPayload() {
        byte[] uriPayload = StringUtil.stringToByteArray(mCloudURI, null, 0);
        // Hand-built version TLV: type 0x104A (4170, the type parseRecord reads), length 00 01,
        // value 0x10.
        byte[] versionTLV = new byte[5];
        versionTLV[0] = (byte) (0x10 & 0xFF);
        versionTLV[1] = (byte) (0x4A & 0xFF);
        versionTLV[2] = (byte) (0x00 & 0xFF);
        versionTLV[3] = (byte) (0x01 & 0xFF);
        versionTLV[4] = (byte) (0x10 & 0xFF);

        byte[] uriTLV = null;
        if (uriPayload != null) {
            // The type bytes 0x25 0x06 are 0x2506, the 9478 that parseRecord decodes as the ASCII
            // cloud URI. The TLV is dropped when the URI gives no bytes.
            byte[] tl = new byte[2];
            tl[0] = (byte) (0x25 & 0xFF);
            tl[1] = (byte) (0x06 & 0xFF);
            tl = StringUtil.concatBytes(tl, StringUtil.shortToBytes((short) uriPayload.length));
            uriTLV = StringUtil.concatBytes(tl, uriPayload);
        }

        byte[] functionalityPayload;
        byte[] functionalityTLVType = StringUtil.shortToBytes((short) 9479);
        byte tv = 0;

        // The flags of every listed functionality are ORed into one byte. For example, entries
        // with values 0x01 and 0x04 give 0x05, and a repeated entry changes nothing. A null or
        // empty list is written as 1.
        if (mFunctionality != null && mFunctionality.size() > 0) {
            for (NdefCommonConstants.HPFunctionality thisFunctionality : mFunctionality) {
                tv |= thisFunctionality.mValue;
            }
        } else {
            //defaults to 1 when no functionality is set
            tv = 1;
        }

        // The functionality TLV is built inline from the 2-byte type 9479, a fixed length of 00 01
        // and the mask byte, 5 bytes in all.
        functionalityPayload = new byte[5];
        functionalityPayload[0] = functionalityTLVType[0];
        functionalityPayload[1] = functionalityTLVType[1];
        functionalityPayload[2] = 0;
        functionalityPayload[3] = 1;
        functionalityPayload[4] = tv;

        // Wire order is version, then URI, then functionality.
        return StringUtil.concatBytes(versionTLV, StringUtil.concatBytes(uriTLV, functionalityPayload));
    }

    @Override
    boolean parseRecord() {
        // Parsing runs only when the base class has not parsed the record yet and the payload is
        // non-null. The method returns mRecordParsed either way.
        if (!super.parseRecord()) {
            //Will skip the parsing if the payload is null.
            if (mRecordPayload != null) {
                TLV curTLV;
                TLVProcessor tlvp = new TLVProcessor(mRecordPayload, false);
                curTLV = tlvp.getNextTLV();
                while (curTLV != null) {
                    switch (curTLV.getType()) {
                        case 4170:
                            byte[] versionData = curTLV.getValue();
                            if (versionData != null && versionData.length > 0) {
                                //the version is carried in the first byte
                                mVersion = versionData[0];
                            }
                            break;
                        case 9478:
                            byte[] cloudURI = curTLV.getValue();
                            if (cloudURI != null) {
                                mCloudURI = StringUtil.bytesToASCIIString(cloudURI);
                            }
                            break;
                        case 9479:
                            byte[] functionalityRequires = curTLV.getValue();
                            // The mask must be exactly one byte. Each of the three known flags
                            // found in it adds its enum to a new list that replaces any earlier
                            // one. Bits matching none of them are dropped, so the list can end up
                            // empty.
                            if (functionalityRequires != null && functionalityRequires.length == 1) {
                                //start a fresh functionality AL.
                                mFunctionality = new ArrayList<NdefCommonConstants.HPFunctionality>();
                                if ((functionalityRequires[0] & NdefCommonConstants.HPFunctionality.Print.mValue) ==
                                        NdefCommonConstants.HPFunctionality.Print.mValue) {
                                    mFunctionality.add(NdefCommonConstants.HPFunctionality.Print);
                                }
                                if ((functionalityRequires[0] & NdefCommonConstants.HPFunctionality.Scan.mValue) ==
                                        NdefCommonConstants.HPFunctionality.Scan.mValue) {
                                    mFunctionality.add(NdefCommonConstants.HPFunctionality.Scan);
                                }
                                if ((functionalityRequires[0]
                                        & NdefCommonConstants.HPFunctionality.PrinterControl.mValue) ==
                                        NdefCommonConstants.HPFunctionality.PrinterControl.mValue) {
                                    mFunctionality.add(NdefCommonConstants.HPFunctionality.PrinterControl);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    curTLV = tlvp.getNextTLV();
                }
                // Set once the walk ends, whether or not any known TLV appeared.
                mRecordParsed = true;
            }
        }
        return mRecordParsed;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getCloudUri() {
        return mCloudURI;
    }

    /**
     * Null until set or until a one-byte functionality TLV is parsed. The stored list itself is
     * returned.
     */
    public ArrayList<NdefCommonConstants.HPFunctionality> getFunctionality() {
        return mFunctionality;
    }

    public void setCloudUri(String cloudURI) {
        this.mCloudURI = cloudURI;
    }

    /**
     * The list is kept by reference and read when getRecordPayload runs, so later changes to it
     * show up in the payload.
     */
    public void setFunctionality(ArrayList<NdefCommonConstants.HPFunctionality> functionality) {
        this.mFunctionality = functionality;
    }
}
