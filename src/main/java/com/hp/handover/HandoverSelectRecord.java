/*
 * Reads and writes a handover select record, whose payload is a version byte followed by a nested
 * NDEF message of alternative-carrier records. parse decodes each nested entry as an
 * AlternateCarrierRecord, resolves its references against the outer message's records, and lists
 * records without an id as auxiliary. getPayloadBytes goes the other way: it numbers the carriers
 * and the id-less auxiliary records, sets those ids on the record objects and encodes the
 * references to them.
 */
package com.hp.handover;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public class HandoverSelectRecord extends NfcRecord {
	final String 				TAG = getClass().getName();

	private int					version;
	private ArrayList<RecordGroup> 	alternativeCarriers;
	private ArrayList<NfcRecord> 	auxiliaryRecords;
	/**
	 * Outer message records; only the constructor that sets them lets parse succeed.
	 */
	private NdefRecord[]		records;

	HandoverSelectRecord(NdefRecord record) {
		super(record);
	}

	HandoverSelectRecord(NdefRecord record, NdefRecord[] records) {
		super(record);
		this.records = records;
	}

	HandoverSelectRecord(ArrayList<RecordGroup> alternativeCarriers, ArrayList<NfcRecord> auxiliaryRecords) {
		super(null);
		this.alternativeCarriers = alternativeCarriers;
		this.auxiliaryRecords = auxiliaryRecords;
	}

	/**
	 * Takes every outer record without an id, dropping any that createFromRecord turns into a
	 * HandoverSelectRecord so the select record is not listed among its own auxiliaries.
	 */
	private ArrayList<NfcRecord> collectAuxiliaryRecords(NdefRecord[] records) {
		ArrayList<NfcRecord> result = null;
		
		if (records != null) {
			result = new ArrayList<NfcRecord>();
			
			for (NdefRecord record : records) {
				byte[] id = record.getId();

				if (id == null || id.length == 0) {
					NfcRecord rec = createFromRecord(record);
					if (!(rec instanceof HandoverSelectRecord)){
						result.add(rec);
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

	@Override
	byte[] getTypeBytes() {
		return "Hs".getBytes(Charset.forName("UTF-8"));
	}

	@Override
	byte[] getPayloadBytes() {
		// Running id counter: each carrier takes the current value, id-less auxiliary records take
		// the next ones, and the counter steps again after each carrier. With two carriers, the
		// first having two id-less records, they get 0, 1 and 2, and the second carrier gets 3.
		Byte id = 0;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Version byte (major 1, minor 2)
		baos.write(18);
		
		if (this.alternativeCarriers != null && this.alternativeCarriers.size() > 0) {
			int numCarriers = this.alternativeCarriers.size();
			int carrierCount = 1;
			int firstRecord = 1;
			for (RecordGroup alternativeCarrier : this.alternativeCarriers) {
				String ascii = id.toString();
				byte[] baId = ascii.getBytes(Charset.forName("UTF-8"));
				byte idLen = (byte) baId.length;

				byte auxCount = 0;
				if (alternativeCarrier.getRecords() != null) {
					auxCount = (byte) alternativeCarrier.getRecords().size();
				}
				
				// The carrier object itself is given the id, so the reference written below can
				// match it.
				alternativeCarrier.getType().setId(baId);
				byte carrierPowerState = alternativeCarrier.getType().getCarrierPowerState();
				ByteArrayOutputStream baosAlt = new ByteArrayOutputStream();
				baosAlt.write(carrierPowerState);
				baosAlt.write(idLen);
				baosAlt.write(baId, 0, idLen);
				baosAlt.write(auxCount);

				// auxCount is taken before any removal, so references are written for every record
				// in the group even when some are dropped from its list afterwards.
				if (auxCount > 0) {
					ArrayList<NfcRecord> auxRecords = alternativeCarrier.getRecords();
					ArrayList<NfcRecord> alreadyHasIds = new ArrayList<NfcRecord>();
					for (NfcRecord auxRecord : auxRecords) {
						byte[] idAccBytes = auxRecord.getId();
						if (idAccBytes != null && idAccBytes.length != 0) {
							if (isWrittenElsewhere(auxRecord, alternativeCarrier)) {
								alreadyHasIds.add(auxRecord);
							}
						} else {
							// Records without an ID get the next free numeric one
							++id;
							idAccBytes = id.toString().getBytes(Charset.forName("UTF-8"));
							auxRecord.setId(idAccBytes);
						}
						
						byte idAccLen = (byte) idAccBytes.length;
						baosAlt.write(idAccLen);
						baosAlt.write(idAccBytes, 0, idAccLen);
					}
					
					// Records that already had IDs and are written elsewhere in the message are
					// removed from the group's own list, which changes the caller's list after
					// writing.
					for(NfcRecord alreadyHasId : alreadyHasIds) {
						auxRecords.remove(alreadyHasId);
					}
				}
				
				baId= baosAlt.toByteArray();
				// The payload length goes into one byte, as the short record form holds it.
				byte totalAltLen = (byte) baId.length;

				// Short well-known record header, MB on the first and ME on the last record
				if (firstRecord != 0) {
					baos.write(carrierCount < numCarriers ? 145 : 209);
					firstRecord = 0;
				} else if (carrierCount >= numCarriers) {
					baos.write(81);
				} else {
					baos.write(17);
				}
				
				// Type length 2, payload length, type "ac", payload
				baos.write(2);
				baos.write(totalAltLen);
				baos.write(97);
				baos.write(99);
				baos.write(baId, 0, totalAltLen);
				
				++id;
				++carrierCount;
			}
		}

		return baos.toByteArray();
	}

	/**
	 * Whether the message also writes the record among its own auxiliary records or under a
	 * carrier that comes before the given one.
	 */
	private boolean isWrittenElsewhere(NfcRecord record, RecordGroup group) {
		if (this.auxiliaryRecords != null && this.auxiliaryRecords.contains(record)) {
			return true;
		}
		// Groups are compared by identity and the scan stops at the given group, so only groups
		// written before it count.
		for (RecordGroup earlier : this.alternativeCarriers) {
			if (earlier == group) {
				break;
			}
			if (earlier.getRecords() != null && earlier.getRecords().contains(record)) {
				return true;
			}
		}
		return false;
	}

	@Override
	boolean parse() {
		if (!super.parse() && this.payload != null && this.records != null) {
			this.version = this.payload[0];
			
			byte[] wkMessage = Arrays.copyOfRange(payload, 1, payload.length);
			
			try {
				NdefMessage nestedMsg = new NdefMessage(wkMessage);
				NdefRecord[] nestedRecords = nestedMsg.getRecords();

				this.alternativeCarriers = new ArrayList<RecordGroup>(nestedRecords.length);
				
				for (NdefRecord record : nestedRecords) {
					AlternateCarrierRecord acRecord = new AlternateCarrierRecord(record);
					
					// Any nested record that fails to parse or resolve aborts the loop. The catch
					// leaves parsed false, with the carriers read so far still in the list.
					if (!acRecord.parse() || !acRecord.resolveReferences(this.records)) {
						throw new FormatException("Parsing AC record failed!");
					}
					
					this.alternativeCarriers.add(acRecord);
				}
				
				this.auxiliaryRecords = collectAuxiliaryRecords(records);
				
				this.parsed = true;
			} catch (FormatException e) {
				Log.e(TAG, "FirstHandoverSelectRecord: parseRecord(): Could not parse Handover Select AC message: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		return this.parsed;
	}

	public int getVersion() {
		return this.version;
	}

	public ArrayList<RecordGroup> getAlternativeCarriers() {
		return this.alternativeCarriers;
	}

	public ArrayList<NfcRecord> getAuxiliaryRecords() {
		return this.auxiliaryRecords;
	}

}
