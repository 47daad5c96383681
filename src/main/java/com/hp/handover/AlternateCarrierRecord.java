/*
 * Decodes and holds one alternative-carrier entry: a power state, a carrier reference and
 * auxiliary references, each kept as an id string. A record read from a message needs parse and
 * then resolveReferences, which swaps the ids for matching records from the surrounding message. A
 * record built for writing derives the ids from the records it is given.
 */
package com.hp.handover;

import android.nfc.NdefRecord;
import android.util.Log;

import com.hp.handover.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class AlternateCarrierRecord extends NfcRecord implements RecordGroup {
	final String 				TAG = getClass().getName();

	/**
	 * Raw first payload byte, copied onto the resolved carrier so that the carrier later reports
	 * it.
	 */
	private byte 				carrierPowerState;
	private ArrayList<NfcRecord> 	auxiliaryRecords;

	private String 				carrierId;
	private ArrayList<String> 	auxiliaryIds;
	private CarrierRecord 		carrier;

	AlternateCarrierRecord(NdefRecord record) {
		super(record);
	}
	
	/**
	 * Records with a null or empty id are skipped, so auxiliaryIds can be shorter than
	 * auxiliaryRecords.
	 */
	AlternateCarrierRecord(CarrierRecord carrier, ArrayList<NfcRecord> auxiliaryRecords) {
		super(null);
		
		this.carrier = carrier;
		if (carrier != null) {
			byte[] id = carrier.getId();
			if (id != null && id.length > 0) {
				this.carrierId = ByteUtils.idToString(carrier.getId());
			}
		}
		
		this.auxiliaryRecords = auxiliaryRecords;
		if (auxiliaryRecords != null) {
			this.auxiliaryIds = new ArrayList<String>();
			for (NfcRecord record : auxiliaryRecords) {
				byte[] id = record.getId();
				if (id != null && id.length > 0) {
					String strId = ByteUtils.idToString(record.getId());
					this.auxiliaryIds.add(strId);
				}
			}
		}
	}

	/**
	 * Returns the first record whose id string equals carrierId and that createFromRecord turns
	 * into a CarrierRecord. A match of another kind is logged and the search goes on. The result
	 * is null when nothing matches or carrierId was never set.
	 */
	private CarrierRecord findCarrierRecord(NdefRecord[] records) {
		CarrierRecord result = null;
		
		if (records != null && this.carrierId != null) {
			for (NdefRecord record : records) {
				byte[] id = record.getId();

				if (id != null && id.length > 0) {
					String strId = ByteUtils.idToString(id);
					if (this.carrierId.equals(strId)) {
						NfcRecord carrierRecord = createFromRecord(record);
						if (carrierRecord instanceof CarrierRecord) {
							CarrierRecord carrier = (CarrierRecord) carrierRecord;
							carrier.setCarrierPowerState(this.carrierPowerState);

							result = carrier;
							break;
						} else {
							if (carrierRecord != null) {
								Log.e(TAG, "Not a carrier record: " + carrierRecord.getClass().getName());
							} else {
								Log.e(TAG, "Not a carrier record: HandoverSelectRecord is null");
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	private ArrayList<NfcRecord> findAuxiliaryRecords(NdefRecord[] records) {
		ArrayList<NfcRecord> result = null;
		
		if (records != null && this.auxiliaryIds != null) {
			// Follows the order of auxiliaryIds and takes the first record with each id. Ids with
			// no match add nothing, so the list can be shorter than auxiliaryIds.
			result = new ArrayList<NfcRecord>(this.auxiliaryIds.size());
			for (String id2Find : this.auxiliaryIds) {
				for (NdefRecord record : records) {
					byte[] id = record.getId();

					if (id != null && id.length > 0) {
						String strId = ByteUtils.idToString(id);
						if (id2Find.equals(strId)) {
							result.add(createFromRecord(record));
							break;
						}
					}
				}
			}
		}
		
		return result;
	}

	@Override
	byte getKind() {
		return 1;
	}

	/**
	 * Runs parse first because both lookups read the ids it fills in; on failure nothing is
	 * resolved.
	 */
	boolean resolveReferences(NdefRecord[] records) {
		boolean result = false;
		
		if (parse()) {
			this.carrier = findCarrierRecord(records);
			this.auxiliaryRecords = findAuxiliaryRecords(records);
			
			result = true;
		}
		
		return result;
	}

	@Override
	byte[] getTypeBytes() {
		return "ac".getBytes(Charset.forName("UTF-8"));
	}

	@Override
	byte[] getPayloadBytes() {
		return this.payload;
	}

	@Override
	boolean parse() {
		if (!super.parse() && this.payload != null) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(this.payload);
				
				// Parse Carrier Power State
				int raw = bais.read();
				this.carrierPowerState = (byte) raw;
				
				// Parse Carrier Data Reference
				int dataRefLength = bais.read();
				byte[] byteRef = new byte[dataRefLength];
				for (int i = 0; i < dataRefLength; ++i) {
					raw = bais.read();
					byteRef[i] = (byte) raw;
				}
				
				this.carrierId = ByteUtils.idToString(byteRef);

				// Parse Auxiliary Data References (optional)
				int numAuxRefs = bais.read();
				if (numAuxRefs > 0) {
					this.auxiliaryIds = new ArrayList<String>(numAuxRefs);
					
					for (int i = 0; i < numAuxRefs; ++i) {
						int auxRefLength = bais.read();
						byteRef = new byte[auxRefLength];
						for (int j = 0; j < auxRefLength; ++j) {
							raw = bais.read();
							byteRef[j] = (byte) raw;
						}
						
						this.auxiliaryIds.add(ByteUtils.idToString(byteRef));
					}
				}
				
				this.parsed = true;
			} catch (Exception e) {
				Log.e(TAG, "AlternateCarrierRecord: parseRecord(): Could not parse carrier ID and/or auxiliary IDs: " + e.getMessage());
			}
		}
		
		return this.parsed;
	}

	@Override
	public CarrierRecord getType() {
		return this.carrier;
	}

	@Override
	public ArrayList<NfcRecord> getRecords() {
		return this.auxiliaryRecords;
	}

}
