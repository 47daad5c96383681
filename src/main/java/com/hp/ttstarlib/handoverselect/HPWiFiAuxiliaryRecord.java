/*
 * Builds and reads the NDEF MIME record "application/vnd.hp.io.wifi". Its payload is a single TLV
 * of type 9479 holding a one-byte functionality bit mask. getRecordPayload ORs the listed
 * functionality values into that byte. parseRecord walks the stored payload with a TLVProcessor
 * and turns the byte back into a list of the known flags.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class HPWiFiAuxiliaryRecord extends HandoverSelectRecord {
    /**
     * Functionality offered by the printer, written as a bit mask of the individual values.
     */
    private ArrayList<NdefCommonConstants.HPFunctionality> mFunctionality;

    HPWiFiAuxiliaryRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
    }

    @Override
    byte getRecordTnf() {
        return NdefRecord.TNF_MIME_MEDIA;
    }

    @Override
    byte[] getRecordType() {
        return "application/vnd.hp.io.wifi".getBytes(Charset.forName("UTF-8"));
    }

    @Override
    byte[] getRecordPayload() {
        byte[] functionalityPayload;
        byte[] functionalityTLVType = StringUtil.shortToBytes((short) 9479);
        byte tv = 0;
        // Each entry's flag is ORed into tv, so values 0x01 and 0x02 give 0x03 and duplicates
        // change nothing. A null or empty list is written as 1.
        if (mFunctionality != null && mFunctionality.size() > 0) {
            for (NdefCommonConstants.HPFunctionality thisFunctionality : mFunctionality) {
                tv |= thisFunctionality.mValue;
            }
        } else {
            //defaults to 1 when no functionality is set
            tv = 1;
        }
        // After the 2-byte type come a fixed length of 00 01 and the mask byte, so the payload is
        // 5 bytes in all.
        functionalityPayload = new byte[3];
        functionalityPayload[0] = 0;
        functionalityPayload[1] = 1;
        functionalityPayload[2] = tv;
        return StringUtil.concatBytes(functionalityTLVType, functionalityPayload);
    }

    @Override
    boolean parseRecord() {
        // Parsing happens only when the base class has not already parsed the record and a payload
        // exists. The return value is mRecordParsed.
        if (!super.parseRecord()) {
            //Will skip the parsing if the payload is null.
            if (mRecordPayload != null) {
                TLV curTLV;
                TLVProcessor tlvProcessor = new TLVProcessor(mRecordPayload, false);
                curTLV = tlvProcessor.getNextTLV();
                while (curTLV != null) {
                    switch (curTLV.getType()) {
                        case 9479:
                            byte[] functionalityRequires = curTLV.getValue();
                            // A mask of any length other than one byte is ignored. Otherwise a
                            // fresh list replaces the old one and gets one entry per known flag
                            // present, while unknown bits add nothing.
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
                    curTLV = tlvProcessor.getNextTLV();
                }
                // Marked parsed after the walk even if no 9479 TLV was found, leaving
                // mFunctionality as it was.
                mRecordParsed = true;
            }
        }
        return mRecordParsed;
    }

    /**
     * Returns the stored list itself, which is null until it is set or parsed.
     */
    public ArrayList<NdefCommonConstants.HPFunctionality> getFunctionality() {
        return mFunctionality;
    }

    /**
     * Stored by reference and read when getRecordPayload runs, so later edits to the list change
     * the payload.
     */
    public void setFunctionality(ArrayList<NdefCommonConstants.HPFunctionality> functionality) {
        this.mFunctionality = functionality;
    }
}
