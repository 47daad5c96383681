package com.hp.ttstarlib.handoverselect;

import java.util.ArrayList;

/**
 * Pairs one carrier record with the auxiliary records that go with it.
 */
public interface IAlternativeCarrierRecord {

    /**
     * Returns the carrier record of alternative carrier record
     * @return CarrierRecord
     */
    CarrierRecord getCarrierRecord();

    /**
     * Returns the list of auxiliary records of the alternative carrier record
     * @return List of HandoverSelectRecords or null if no auxiliary records are found.
     */
    ArrayList<HandoverSelectRecord> getAuxiliaryRecords();
}
