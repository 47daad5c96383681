/*
 * Base for records that can serve as an alternative carrier, holding the power state that
 * HandoverSelectRecord writes out; -1 means unset and is reported as 1.
 */
package com.hp.handover;

import android.nfc.NdefRecord;

public abstract class CarrierRecord extends NfcRecord {
	private byte carrierPowerState = -1;
	
	protected CarrierRecord(NdefRecord record) {
		super(record);
	}

	void setCarrierPowerState(byte carrierPowerState) {
		this.carrierPowerState = carrierPowerState;
	}

	byte getCarrierPowerState() {
		byte result = this.carrierPowerState;
		
		// Unset power state defaults to 1
		if (this.carrierPowerState < 0) {
			result = 1;
		}
		
		return result;
	}

}
