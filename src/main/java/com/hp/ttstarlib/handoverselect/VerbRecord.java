/*
 * Builds and parses an NDEF record of type "V" whose payload is a 4-byte header (version, verb id,
 * verb type, TLV count) followed by TLVs with 4-byte types and 2-byte lengths that carry IPP,
 * Mopria and cloud print strings. getRecordTnf, getRecordType and getRecordPayload serialize the
 * fields set through the setters. parseRecord fills the same fields from a received payload by
 * running TLVProcessor over the bytes after the header. Both directions share the three type
 * numbers and the layout, so a change to one must be mirrored in the other.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 *  V record (tag) definitions
 *	V/1/NfcToPrint/Available/TLV
 */

public class VerbRecord extends HandoverSelectRecord {
	
	/**
	 * Written as the Mopria value when none is set, so every built payload carries at least this
	 * TLV.
	 */
	public static final String WFDS_PRINT = "v1;wfds-print";
	//  PRIVATE FIELDS 
	private NdefCommonConstants.VerbId mVerbId;
	private NdefCommonConstants.VerbType mVerbType;
	private String mIppPrint;
	private String mMopriaPrint;
	private String mCloudPrint;
	/**
	 * Set only by parseRecord from payload byte 0; getRecordPayload writes version 1 regardless.
	 */
	private int mVersion;

	// Constructor. 
	VerbRecord( NdefRecord ndefrecord ) {
	    super(ndefrecord);
	}

	/**
	 *  The 3 methods that build a passive (non pre-parsed) Record
	 */
	@Override
	byte getRecordTnf() {
	    // Well-known type
	    final byte tnf = 1;  
	    return tnf;
	}
	
	@Override
	byte[] getRecordType() {
	    return "V".getBytes(Charset.forName("UTF-8"));
	}
	
	@Override
	byte[] getRecordPayload() {			
		// Holds the version byte first, and each later field is appended by concatenation.
		byte []  ba = new byte[1];
		int j = 0;
		byte[] lippp = StringUtil.stringToByteArray(this.mIppPrint, null, 0);
		byte[] lmoppp = StringUtil.stringToByteArray(this.mMopriaPrint, null, 0);
		byte[] lcp = StringUtil.stringToByteArray(this.mCloudPrint, null, 0);
		byte lverbidbyte = 0;
		byte lverbtypebyte = 0;
		byte[] lippptcbytes = null;
		byte[] lcptcbytes = null;
		byte ltlvcount = (byte)0;

		// Construct the tags
		if(this.mVerbId != null ) {
			lverbidbyte = this.mVerbId.mValue;	
		}
		else {
			lverbidbyte = NdefCommonConstants.VerbId.NfcToPrint.mValue;
		}
		
		if(this.mVerbType != null ) {
			lverbtypebyte = this.mVerbType.mValue;	
		}
		else {
			lverbtypebyte = NdefCommonConstants.VerbType.Available.mValue;
		}
			
		if(lippp != null) {
			// Print the OUI value (IPP print TLV type)
			byte[] tbytes;
			byte[] tbytestl = null;
			int oui = 16801281;
			tbytes = StringUtil.intToBytes(oui);
			// Each TLV is the 4-byte type, a 2-byte length and the string bytes; the short cast
			// keeps only the low 16 bits of the length.
			tbytestl = StringUtil.concatBytes(tbytes,StringUtil.shortToBytes((short)lippp.length));
			lippptcbytes = StringUtil.concatBytes(tbytestl, lippp);
			
		    ltlvcount++;
		}		
		// We always print for mopria
		if(lmoppp == null) {
			lmoppp = VerbRecord.WFDS_PRINT.getBytes(Charset.forName("UTF-8"));
		}
		// Print the OUI value (Mopria print TLV type)
		byte[] tbytes;
		byte[] tbytestl = null;
		// With the default 13-byte string, this TLV is 4 + 2 + 13 = 19 bytes.
		int oui = 134220033;
		tbytes = StringUtil.intToBytes(oui);
		tbytestl = StringUtil.concatBytes(tbytes,StringUtil.shortToBytes((short)lmoppp.length));
		byte[] lmtcbytes = StringUtil.concatBytes(tbytestl, lmoppp);
		
	    // The count byte therefore ends up between 1 and 3.
	    ltlvcount++;

	
		if(lcp != null) {
			// Print the OUI value (cloud print TLV type)
		    tbytes = StringUtil.intToBytes(134220034);
		    tbytestl = StringUtil.concatBytes(tbytes,StringUtil.shortToBytes((short)lcp.length));
			lcptcbytes = StringUtil.concatBytes(tbytestl, lcp);
		    ltlvcount++;
			
		}


		// This order fixes the wire layout: four header bytes, then the IPP, Mopria and cloud
		// TLVs, matching the 4-byte skip in parseRecord.
		ba[j++] =  (byte)1;		
		ba = StringUtil.concatBytes(ba, new byte[] {lverbidbyte});
		ba = StringUtil.concatBytes(ba, new byte[] {lverbtypebyte});
		ba =  StringUtil.concatBytes(ba,new byte[] {ltlvcount});
		ba = StringUtil.concatBytes(ba,lippptcbytes);
		ba = StringUtil.concatBytes(ba,lmtcbytes);
		ba = StringUtil.concatBytes(ba,lcptcbytes);			
		return ba;
	}
	
	@Override
	boolean parseRecord() {
	    // If we have already parsed then return success
        // Then decode the record
        if (!super.parseRecord() && this.mRecordPayload != null && this.mRecordPayload.length >= 4) {          
            this.mVersion = this.mRecordPayload[0]; 
            // The match is by bit mask, so any byte with all of NfcToPrint's bits set is accepted;
            // on no match the field keeps its previous value.
            if((this.mRecordPayload[1] &  NdefCommonConstants.VerbId.NfcToPrint.mValue)==NdefCommonConstants.VerbId.NfcToPrint.mValue) {
                mVerbId = NdefCommonConstants.VerbId.NfcToPrint;
            }
            if((this.mRecordPayload[2] & NdefCommonConstants.VerbType.Available.mValue)==(NdefCommonConstants.VerbType.Available.mValue)) {
                mVerbType = NdefCommonConstants.VerbType.Available;
            }
            
            //Version, verb Id, type and TLV count are single bytes.
            byte []byteframe = Arrays.copyOfRange(this.mRecordPayload,4 ,this.mRecordPayload.length);
            // These widths mirror getRecordPayload; the count byte at index 3 is not read, and the
            // loop runs until getNextTLV returns null.
            TLVProcessor tlvp = new TLVProcessor(byteframe,4,2);
            TLV localtlv = tlvp.getNextTLV();
            while(localtlv != null) {
                byte[] value = null; 
                // Unknown types are skipped, and a repeated type overwrites the earlier string.
                switch(localtlv.getType()) {
                    case 16801281:
                        value = localtlv.getValue();
                        if(value != null){
                            this.mIppPrint = StringUtil.bytesToASCIIString(value);
                        }
                        break;
                    case 134220033:
                        value = localtlv.getValue();
                        if(value != null){
                            this.mMopriaPrint = StringUtil.bytesToASCIIString(value);
                        }
                        
                        break;
                        
                    case 134220034:
                        value = localtlv.getValue();
                        if(value != null){
                            this.mCloudPrint = StringUtil.bytesToASCIIString(value);
                        }
                        break;
                    default:
                        break;
                }
                localtlv = tlvp.getNextTLV();
            }
            // Set even if the walk stopped early on a bad length, keeping the strings read before
            // it.
            this.mRecordParsed = true;
        }
               
        return this.mRecordParsed;
	} 
	
	/**
	 * Getters and setters
	 */
	public int getVersion() {
		return this.mVersion;
	}

	public NdefCommonConstants.VerbId getVerbId() {
		return this.mVerbId;
	}

	public NdefCommonConstants.VerbType getVerbType() {
		return this.mVerbType;
	}

	public String getIppPrint() {
		return this.mIppPrint;
	}

	public String getMopriaPrint() {
		return this.mMopriaPrint;
	}

	public String getCloudPrint() {
		return this.mCloudPrint;
	}
	
	public void setVerbId(NdefCommonConstants.VerbId verbId) {
		this.mVerbId = verbId;
	}

	public void setVerbType(NdefCommonConstants.VerbType verbType) {
		this.mVerbType = verbType;
	}

	public void setIppPrint(String IppPrint) {
		this.mIppPrint = IppPrint;
	}

	public void setMopriaPrint(String MopriaPrint) {
		this.mMopriaPrint = MopriaPrint;
	}

	public void setCloudPrint(String CloudPrint) {
		this.mCloudPrint = CloudPrint;
	}
}
