/*
 * Reads back-to-back type-length-value records from a byte array, one per call to getNextTLV. The
 * constructors fix the widths of the type and length fields, which default to 2 bytes each, and
 * place a cursor on the first record. Each call reads the record under the cursor, wraps it in a
 * TLV and moves the cursor past it, so records come out in array order and an instance is
 * single-pass.
 */
package com.hp.ttstarlib.handoverselect;

import com.hp.ttstarlib.common.StringUtil;

import java.util.Arrays;

/**
*  TLV structure
*    <table border="1">
*      <tr>
*        <td>&lt;Type&gt;</td>
*        <td>&lt;Length&gt;</td>
*        <td>&lt;Value (bytes)&gt;</td>
*      </tr>
*    </table>
**/

class TLVProcessor  {

	byte [] mPayload;
	/**
	 * Bytes not yet consumed; it shrinks by each record's full size and is forced to 0 on a bad
	 * length, so later calls return null.
	 */
	int mPayloadLength;
	/**
	 * Absolute offsets of the current record's type, length and value fields; all three advance
	 * together after each record.
	 */
	int mTypeStart;
	int mNumTypeBytes;
	/**
	 * mLengthOffset holds the type field's width and mValueOffset the length field's width, so
	 * their sum is the header size.
	 */
	int mLengthOffset;
	int mValueOffset;
	int mNumLengthBytes;
	int mLengthStart;
	int mValueStart;
	
	/**
	 * This form chooses only the type width; the length field stays 2 bytes.
	 */
	public TLVProcessor(byte[] payload, boolean onebyteType) {
		if(onebyteType==true) {
			mNumTypeBytes = 1;
		}
		else {
			mNumTypeBytes = 2;
		}
		mNumLengthBytes = 2;
		mPayload = payload;
		mPayloadLength = payload.length;
		mTypeStart = 0;
		mLengthOffset = mNumTypeBytes;
		mValueOffset = mNumLengthBytes;
		mLengthStart = mTypeStart + mLengthOffset;
		mValueStart = mLengthStart + mValueOffset;
	}

	public TLVProcessor(byte[] payload, boolean onebyteType, boolean onebytelength) {
		if (onebyteType==true) {
			mNumTypeBytes = 1;
		}
		else {
			mNumTypeBytes = 2;
		}
		if(onebytelength==true) {
			mNumLengthBytes = 1;
		}
		else {
			mNumLengthBytes = 2;
		}
		mPayload = payload;
		mPayloadLength = payload.length;
		mTypeStart = 0;
		mLengthOffset = mNumTypeBytes;
		mValueOffset = mNumLengthBytes;
		mLengthStart = mTypeStart + mLengthOffset;
		mValueStart = mLengthStart + mValueOffset;
	}
	
	public TLVProcessor(byte[] payload) {
		mNumTypeBytes = 2;
		mNumLengthBytes = 2;
		mPayload = payload;
		mPayloadLength = payload.length;
		mTypeStart = 0;
		mLengthOffset = mNumTypeBytes;
		mValueOffset = mNumLengthBytes;
		mLengthStart = mTypeStart + mLengthOffset;
		mValueStart = mLengthStart + mValueOffset;
	}

	/**
	 * Widths are taken as given; VerbRecord passes 4 and 2, which gives a 6-byte header.
	 */
	public TLVProcessor(byte[] payload, int typelength, int lengthlength) {
		mNumTypeBytes = typelength;
		mNumLengthBytes = lengthlength;
		mPayload = payload;
		mPayloadLength = payload.length;
		mTypeStart = 0;
		mLengthOffset = mNumTypeBytes;
		mValueOffset = mNumLengthBytes;
		mLengthStart = mTypeStart + mLengthOffset;
		mValueStart = mLengthStart + mValueOffset;
	}

	public TLV getNextTLV() {
		TLV localtlv = null;
		byte[] tlvtype = null;
		int  tlvtypeint = 0;
		byte[] tlvlength = null;
		int tlvlengthint = 0;
		byte[] tlvvalue = null;
		// Proceeds only if a full header fits in both the unconsumed count and the array;
		// otherwise it returns null, which ends a caller's loop.
		if((mPayload!= null) && (mPayloadLength > 0)
				&& (mPayloadLength >= mLengthOffset + mValueOffset)
				&& (mValueStart <= mPayload.length)) {

			// Get the record type
			// Index into the payload because the payload may contain multiple
			// records.	
			tlvtype = Arrays.copyOfRange(mPayload,mTypeStart,mTypeStart+mNumTypeBytes);
			tlvtypeint = StringUtil.bytesToInt(tlvtype);

			// Get the record length
			// Index into the payload because the payload may contain multiple
			// records.
			tlvlength = Arrays.copyOfRange(mPayload, mLengthStart, mLengthStart+mNumLengthBytes);
			tlvlengthint = StringUtil.bytesToInt(tlvlength);
			// A length that would run past the array end stops the reader: zeroing mPayloadLength
			// makes every later call fail the guard above.
			if (tlvlengthint < 0 || tlvlengthint > mPayload.length - mValueStart) {
				mPayloadLength = 0;
				return null;
			}

			// Get the Value
			tlvvalue = Arrays.copyOfRange(mPayload, mValueStart, mValueStart+tlvlengthint);						

			// Now recompute the start and indexes for the next TLV
			mPayloadLength -= (mLengthOffset + tlvlengthint + mValueOffset);
			// Example with a 4-byte type and a 2-byte length: a record of length 3 spans 9 bytes,
			// so the next type starts at 9, its length at 13 and its value at 15.
			mTypeStart +=  (mLengthOffset + tlvlengthint +  mValueOffset);
			mLengthStart = mTypeStart + mLengthOffset;
			mValueStart = mLengthStart + mValueOffset;
			
			localtlv = new TLV(tlvtypeint,tlvlengthint,tlvvalue);
		}
		
		return localtlv;
	}


}
