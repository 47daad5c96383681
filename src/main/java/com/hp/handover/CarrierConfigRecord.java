package com.hp.handover;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;

/**
 * The Cc carrier configuration record. Its payload is stored and written back unchanged.
 */
public class CarrierConfigRecord extends CarrierRecord {

	CarrierConfigRecord(NdefRecord record) {
		super(record);
	}

	@Override
	byte getKind() {
		return 1;
	}

	@Override
	byte[] getTypeBytes() {
		return "Cc".getBytes(Charset.forName("UTF-8"));
	}

	@Override
	byte[] getPayloadBytes() {
		return this.payload;
	}

	@Override
	boolean parse() {
		// A non-null payload is enough to count as parsed, because no content is checked.
		if (!super.parse() && this.payload != null) {
			/*
			 * Nothing is extracted from this record; the raw payload
			 * is kept as is.
			 */
			this.parsed = true;
		}
		
		return this.parsed;
	}

}
