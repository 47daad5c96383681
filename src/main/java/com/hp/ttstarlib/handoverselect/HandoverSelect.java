/*
 * Holds the alternative carriers and the dangling records of one Handover Select and answers
 * lookups over them. Every typed lookup walks its list in order, matches on the exact runtime
 * class, so a subclass of the requested class never matches. It then calls parseRecord on the
 * candidate and returns the candidate only if that call reports success. The bulk getters parse
 * every record but ignore the results, and they return the stored lists themselves rather than
 * copies. Either list may be null, and each method checks for that before iterating.
 */
package com.hp.ttstarlib.handoverselect;

import java.util.ArrayList;

public class HandoverSelect implements IHandoverSelect {
    private ArrayList<IAlternativeCarrierRecord> mAcRecords;
	private ArrayList<HandoverSelectRecord> mDanglingRecords;

	/**
	 * Stores both references as given, so later changes the caller makes to these lists are
	 * visible through this object.
	 */
	HandoverSelect(ArrayList<IAlternativeCarrierRecord> acRecords, ArrayList<HandoverSelectRecord> danglingRecords) {
	    mAcRecords = acRecords;
	    mDanglingRecords = danglingRecords;
	}

    @SuppressWarnings("unchecked")
    @Override
    public <U extends CarrierRecord, T extends HandoverSelectRecord> T getRecord(Class<U> alternativeCarrier,
            Class<T> recordClass) {
        if (mAcRecords != null) {
            for (IAlternativeCarrierRecord acRecord : mAcRecords) {
                CarrierRecord carrierRecord = acRecord.getCarrierRecord();
                // The carrier class must equal alternativeCarrier exactly; a carrier whose class
                // only extends it is skipped.
                if (carrierRecord.getClass() == alternativeCarrier) {
                    // The carrier itself is the answer when both classes are the same, as in
                    // getRecord(X.class, X.class).
                    if ((carrierRecord.getClass() == recordClass) && (recordClass != null) && carrierRecord.parseRecord())
                        return recordClass.cast(carrierRecord);
                    // TODO: Check this, maybe it should only compare record classes
                    if ((recordClass == null) && carrierRecord.parseRecord()) {
                        // TODO: This is a cast of Carrier Record to T (because we sent null as record class to search for)
                        return (T) carrierRecord;
                    }

                    // Check aux records
                    ArrayList<HandoverSelectRecord> auxRecords = acRecord.getAuxiliaryRecords();
                    // Auxiliary records are searched only after the carrier itself did not match.
                    // If no auxiliary record of recordClass parses, the loop moves on to later
                    // carriers.
                    if (auxRecords != null) {
                        for (HandoverSelectRecord auxRecord : auxRecords) {
                            if ((auxRecord.getClass() == recordClass) && (recordClass != null)
                                    && auxRecord.parseRecord())
                                return recordClass.cast(auxRecord);
                        }
                    }
                }
            }
        }
        // Reached when no carrier matches or no candidate parsed successfully.
        return null;
    }

    @Override
    public <T extends CarrierRecord> T getCarrierRecord(Class<T> recordClass) {
        if ((mAcRecords != null) &&  (recordClass != null)) {
            for (IAlternativeCarrierRecord acRecord : mAcRecords) {
                CarrierRecord carrierRecord = acRecord.getCarrierRecord();
                // A matching carrier that fails to parse is skipped, and the search continues with
                // later carriers.
                if ((carrierRecord.getClass() == recordClass) && carrierRecord.parseRecord())
                    return recordClass.cast(carrierRecord);
            }
        }
        return null;
    }

    @Override
    public <T extends HandoverSelectRecord> ArrayList<HandoverSelectRecord> getAuxiliaryRecords(Class<T> carrierClass) {
	    ArrayList<HandoverSelectRecord> auxRecords = null;
	    if ((mAcRecords != null) && (carrierClass != null)) {
            for (IAlternativeCarrierRecord acRecord : mAcRecords) {
                CarrierRecord carrierRecord = acRecord.getCarrierRecord();
                // Only the first carrier of this exact class is examined, because of the break at
                // the end of this block.
                if (carrierRecord.getClass() == carrierClass ) {
                    boolean parseFailed = false;
                    auxRecords = acRecord.getAuxiliaryRecords();
                    if (auxRecords != null) {
                        for (HandoverSelectRecord hsRecord : auxRecords) {
                            if (!hsRecord.parseRecord()) {
                                parseFailed = true;
                                break;
                            }
                        }
                        // All-or-nothing: a single auxiliary record that fails to parse discards
                        // the whole list, and the result is null.
                        if (parseFailed) {
                        	auxRecords = null;
                        }
                    }
                    break;
                }
            }
	    }
        // On success this is the carrier's own list, not a copy.
        return auxRecords;
    }

    @Override
    public ArrayList<IAlternativeCarrierRecord> getAlternativeCarriers() {
	    if (mAcRecords != null) {
	        for (IAlternativeCarrierRecord acRecord : mAcRecords) {
	            CarrierRecord cr = acRecord.getCarrierRecord();
	            // The parse result is ignored; the call is made only for its effect on the records
	            // before the list is handed out.
	            if (cr != null)
	                cr.parseRecord();
	            ArrayList<HandoverSelectRecord> auxRecords = acRecord.getAuxiliaryRecords();
	            if (auxRecords != null) {
	                for (HandoverSelectRecord hsRecord : auxRecords) {
	                    hsRecord.parseRecord();
	                }
	            }
	        }
	    }
        return mAcRecords;
    };

    @Override
	public ArrayList<HandoverSelectRecord> getDanglingRecords() {
	    if (mDanglingRecords != null) {
	        for (HandoverSelectRecord hsr : mDanglingRecords) {
	            hsr.parseRecord();
	        }
	    }
	    return mDanglingRecords;
	};

    @Override
    public <T extends HandoverSelectRecord> T getDanglingRecord(Class<T> recordClass) {
        if ((mDanglingRecords != null) &&  (recordClass != null)) {
            for (HandoverSelectRecord hsRecord : mDanglingRecords) {
                // Returns the first dangling record of exactly this class that parses;
                // non-matching or unparsable records are passed over.
                if ((hsRecord.getClass() == recordClass) && hsRecord.parseRecord())
                    return recordClass.cast(hsRecord);
            }
        }
        return null;
    }

}
