/*
 * Builds and reads a device information payload: a version byte, an element count, then elements
 * with a one-byte tag and a one-byte length, where tag 1 holds the device name and tag 2 the model
 * name. Setters fill the names before getPayloadBytes, and parse fills them back from a received
 * payload.
 */
package com.hp.handover;

import android.nfc.NdefRecord;

import com.hp.handover.util.ByteUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

public class DeviceInfoRecord extends NfcRecord {
	public static final String 	MANUFACTURER = "Example Devices";

	private int 				version;
	private String 				deviceName;
	private String 				modelName;

	DeviceInfoRecord(NdefRecord record) {
		super(record);
	}

	@Override
	byte getKind() {
		return 1;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	@Override
	byte[] getTypeBytes() {
		return "Di".getBytes(Charset.forName("UTF-8"));
	}

	@Override
	byte[] getPayloadBytes() {
		
		// Build all the TLVs to be included in the device info payload
		byte[] data = null;

		byte[] rawDeviceName = ByteUtils.stringToBytes(this.deviceName, null, 0);
		byte[] rawModelName = ByteUtils.stringToBytes(this.modelName, null, 0);

		// When the device name gives no bytes, MANUFACTURER is written instead, so element 1 is
		// always present.
		if (rawDeviceName == null) {
			rawDeviceName = MANUFACTURER.getBytes(Charset.forName("UTF-8"));
		}

		// Device name TLV element
		byte numIds = 1;
		byte[] header = {1};
		byte[] length = {(byte) rawDeviceName.length};
		byte[] ids = ByteUtils.concat(header, length);
		data = ByteUtils.concat(ids, rawDeviceName);
		
		// Model name TLV element
		byte[] modelNameTlv = null;
		if (rawModelName != null) {
			numIds++;
			header = new byte[] {2};
			length = new byte[] {(byte) rawModelName.length};
			
			ids = ByteUtils.concat(header, length);
			modelNameTlv = ByteUtils.concat(ids, rawModelName);
		}
		
		// Layout for a 3-byte name and no model: 1, then a count of 1, then 1, 3 and the three
		// name bytes. A model name raises the count to 2 and appends 2, its length and its bytes.
		byte[] metaCount = new byte[] {numIds};
		header = new byte[] {1};
		
		data = ByteUtils.concat(header, ByteUtils.concat(metaCount, ByteUtils.concat(data, modelNameTlv)));

		return data;
	}

	@Override
	boolean parse() {
		if (!super.parse() && payload != null && payload.length >= 2) {
			// Read header and all TLV elements
			this.version = this.payload[0];
			byte[] data = Arrays.copyOfRange(this.payload, 2, this.payload.length);

			TlvReader reader = new TlvReader(data, true, true);
			TlvEntry 				element = reader.next();
			
			// Extract device name and model name elements
			while (element != null) {
				switch (element.getTag()) {
				case 1:
					data = element.getValue();

					if (data != null) {
						this.deviceName = ByteUtils.bytesToString(data);
					}
					break;
				case 2:
					data = element.getValue();

					if (data != null) {
						this.modelName = ByteUtils.bytesToString(data);
					}
					break;
				}

				// Skip to next element
				element = reader.next();
			}
			
			this.parsed = true;
		}
		
		return this.parsed;
	}

	public int getVersion() {
		return this.version;
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public String getModelName() {
		return this.modelName;
	}

}
