package com.hp.ttstarlib.handoverselect;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Represents the first Handover Select record of a message; its payload is a version byte followed
 * by an embedded NDEF message of "ac" records.
 */
public class FirstHandoverSelectRecord extends HandoverSelectRecord {

	final String TAG = getClass().getName();
	private NdefRecord[] mRecords;
	private int mHsVersion;
	private ArrayList<IAlternativeCarrierRecord> mAlternativeCarriers;
	private ArrayList<HandoverSelectRecord> mDanglingRecords;

	FirstHandoverSelectRecord(NdefRecord record) {
		super(record);
	}

	FirstHandoverSelectRecord(NdefRecord record, NdefRecord[] records) {
		super(record);
		mRecords = records;
	}

	/**
	 * Builds a record for writing, so there is no source record to parse.
	 */
	FirstHandoverSelectRecord(ArrayList<IAlternativeCarrierRecord> acRecords,
			ArrayList<HandoverSelectRecord> danglingRecords) {
		super(null);
		mAlternativeCarriers = acRecords;
		mDanglingRecords = danglingRecords;
	}

	@Override
	byte getRecordTnf() {
		return NdefRecord.TNF_WELL_KNOWN;
	}

	@Override
	byte[] getRecordType() {
		return "Hs".getBytes(Charset.forName("UTF-8"));
	}

	@Override
	byte[] getRecordPayload() {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// The counter is shared by carrier and auxiliary records, so each one gets a distinct
		// decimal ID: "0", then "1", "2" and so on.
		Byte recordId = (byte) 0;

		// write version (1.2)
		payload.write(0x12);

		if (mAlternativeCarriers != null && mAlternativeCarriers.size() > 0) {
			int numAcRecords = mAlternativeCarriers.size();
			int acRecordCount = 1;
			boolean first = true;
			for (IAlternativeCarrierRecord acRecord : mAlternativeCarriers) {
				// set ac record ID
				byte[] recordId_bytes = recordId
						.toString()
						.getBytes(Charset.forName("UTF-8"));
				// The ID length is held in one byte, so IDs are kept short by using the counter's
				// decimal string.
				byte numRecordIdBytes = (byte) recordId_bytes.length;
				// get auxiliary record count
				byte auxDataRefCount = 0;
				if (acRecord.getAuxiliaryRecords() != null) {
					// The count is cast to a byte, so more than 127 auxiliary records would turn
					// negative and skip the reference loop below.
					auxDataRefCount = (byte) acRecord.getAuxiliaryRecords()
							.size();
				}
				// set carrier record ID
				acRecord.getCarrierRecord().setRecordId(recordId_bytes);
				// get ac power state
				byte acPowerState = acRecord.getCarrierRecord()
						.getCarrierPowerState();

				// create ac byte array to help get external structure length
				ByteArrayOutputStream acPayload = new ByteArrayOutputStream();
				// The order is fixed: power state, carrier ID length, carrier ID, auxiliary count,
				// then one length-prefixed ID per auxiliary record.
				acPayload.write(acPowerState);
				acPayload.write(numRecordIdBytes);
				acPayload.write(recordId_bytes, 0, numRecordIdBytes);
				acPayload.write(auxDataRefCount);

				if (auxDataRefCount > 0) {
					ArrayList<HandoverSelectRecord> auxRecords = acRecord
							.getAuxiliaryRecords();
					ArrayList<HandoverSelectRecord> removeAuxRecords = new ArrayList<HandoverSelectRecord>();
					for (HandoverSelectRecord hsRecord : auxRecords) {
						recordId_bytes = hsRecord.getRecordId();
						// Only records without an ID take a new counter value; existing IDs are
						// still referenced in the payload.
						if (recordId_bytes == null
								|| recordId_bytes.length == 0) {
							// assign a new record ID
							recordId++;
							recordId_bytes = recordId
									.toString()
									.getBytes(
											Charset.forName("UTF-8"));
							hsRecord.setRecordId(recordId_bytes);
						} else if (isWrittenElsewhere(hsRecord, acRecord)) {
							// record already has an ID and is written elsewhere in the message,
							// drop it from the aux list
							removeAuxRecords.add(hsRecord);
						}

						// add record ID length & ID byte array to AC
						numRecordIdBytes = (byte) recordId_bytes.length;
						acPayload.write(numRecordIdBytes);
						acPayload.write(recordId_bytes, 0, numRecordIdBytes);
					}

					// Remove aux records that already had an ID and are written elsewhere
					for (HandoverSelectRecord hsRecord : removeAuxRecords) {
						// Removal happens after the loop, because removing while iterating the
						// same list would throw ConcurrentModificationException.
						auxRecords.remove(hsRecord);
					}

				}

				// add carrier structures to alternative carrier record data
				byte[] acPayloadBytes = acPayload.toByteArray();
				// The payload length goes in a single short-record byte, so "ac" payloads longer
				// than 255 bytes would be written wrongly.
				byte acPayloadCount = (byte) acPayloadBytes.length;
				// Header 0x91 sets MB, SR and well-known TNF; 0x11 is a middle record; 0x51 adds
				// ME, and a single carrier is both first and last (0xD1).
				if (first) { // write out first AC record bytes
					payload.write(acRecordCount < numAcRecords ? 0x91 : 0xD1);
				} else if (acRecordCount < numAcRecords) {
					payload.write(0x11);
				} else // last AC record
				{
					payload.write(0x51);
				}
				// type length and type "ac"
				payload.write(2);
				payload.write(acPayloadCount);
				payload.write('a');
				payload.write('c');
				payload.write(acPayloadBytes, 0,
						acPayloadCount);

				// increase record ID for next AC and record
				first = false;
				// Moves past the ID just used, so the next carrier never reuses an auxiliary ID.
				recordId++;
				acRecordCount++;
			}
		}

		return payload.toByteArray();
	}

	/**
	 * Whether the message also writes the record among the dangling records or under an
	 * alternative carrier that comes before the given one.
	 */
	private boolean isWrittenElsewhere(HandoverSelectRecord record, IAlternativeCarrierRecord acRecord) {
		if (mDanglingRecords != null && mDanglingRecords.contains(record)) {
			return true;
		}
		for (IAlternativeCarrierRecord earlier : mAlternativeCarriers) {
			if (earlier == acRecord) {
				break;
			}
			if (earlier.getAuxiliaryRecords() != null && earlier.getAuxiliaryRecords().contains(record)) {
				return true;
			}
		}
		return false;
	}

	@Override
	boolean parseRecord() {
		// Parses only if the base class has not already parsed, and needs both the payload and the
		// sibling records that the carriers reference by ID.
		if (super.parseRecord() == false && mRecordPayload != null
				&& mRecords != null) {
			// assume first byte is version
			mHsVersion = mRecordPayload[0];
			// remove first byte (version) from byte array
			byte[] recordWithoutVersion = Arrays.copyOfRange(mRecordPayload, 1,
					mRecordPayload.length);

			// continue to parse mRecords
			try {
				// create message with mRecordPayload
				NdefMessage acMessage = new NdefMessage(recordWithoutVersion);
				NdefRecord[] acRecords = acMessage.getRecords();
				// parse alternative careers
				mAlternativeCarriers = new ArrayList<IAlternativeCarrierRecord>(
						acRecords.length);
				for (NdefRecord record : acRecords) {
					// Any single bad carrier, or a carrier whose referenced records cannot be
					// resolved, fails the whole record; the partial list stays assigned.
					AlternativeCarrierRecord acRecord = new AlternativeCarrierRecord(
							record);
					if (acRecord.parseRecord()) {
						boolean parseResult = acRecord.parseRecords(mRecords);
						if (!parseResult) {
							throw new FormatException("Parsing AC record failed!");
						}
						mAlternativeCarriers.add(acRecord);
					} else {
						throw new FormatException("Parsing AC record failed!");
					}
				}
				// parse dangling records - all records with no ID
				mDanglingRecords = getDanglingRecords(mRecords);

				// Set only after every carrier parses, so on failure the method returns whatever
				// flag was already set.
				mRecordParsed = true;
			} catch (FormatException e) {
				Log.e(TAG,
						"FirstHandoverSelectRecord: parseRecord(): Could not parse Handover Select AC message: "
								+ e.getMessage());
				e.printStackTrace();
			}
		}
		return mRecordParsed;
	}

	/**
	 * Returns null when the array is null, and otherwise a list, possibly empty, of records
	 * without IDs. Another Handover Select record is skipped even if it has no ID.
	 */
	private ArrayList<HandoverSelectRecord> getDanglingRecords(
			NdefRecord[] records) {
		ArrayList<HandoverSelectRecord> danglingRecords = null;

		if (records != null) {
			danglingRecords = new ArrayList<HandoverSelectRecord>();
			for (NdefRecord auxRecord : records) {
				byte[] recordId = auxRecord.getId();

				if (recordId == null || recordId.length == 0) {
					HandoverSelectRecord hsRecord = getHandoverSelectRecord(auxRecord);
					if (!(hsRecord instanceof FirstHandoverSelectRecord)) {
						danglingRecords.add(hsRecord);
					}
				}
			}
		}

		return danglingRecords;
	}

	/**
	 * Gets the version of the Handover Select from the record.
	 * 
	 * @return int the version of the Handover Select
	 */
	public int getVersion() {
		return mHsVersion;
	}

	/**
	 * Gets the parsed alternative carrier records.
	 * 
	 * @return ArrayList
	 *         <IAlternativeCarrierRecord> a list of alternative carrier records
	 */
	public ArrayList<IAlternativeCarrierRecord> getAlternativeCarriers() {
		return mAlternativeCarriers;
	}

	/**
	 * Gets the dangling records. These are records that did not have a carrier
	 * configuration record associated to them.
	 * 
	 * @return ArrayList<HandoverSelectRecord> an array of all the dangling records
	 */
	public ArrayList<HandoverSelectRecord> getDanglingRecords() {
		return mDanglingRecords;
	}
}
