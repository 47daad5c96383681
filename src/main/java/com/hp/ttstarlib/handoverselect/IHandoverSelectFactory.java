package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefMessage;

import java.util.ArrayList;

/**
 * Builds and parses Handover Select messages and creates individual records.
 */
public interface IHandoverSelectFactory {

    /**
     * Parse the NdefMessage intended for Handover Select.
     * @param ndefMessage NdefMessage for Handover Select
     * @return null if the message is invalid, otherwise the parsed Handover Select
     */
    IHandoverSelect parseMessage(NdefMessage ndefMessage);

    /**
     * Creates a NdefMessage based on the alternative carriers and handover select records passed as an argument.
     *
     * @param acRecords
     *            List of Alternative Carrier Records.
     * @param HandoverSelectRecords
     *            List of additional Handover Select Records.
     * @return NdefMessage that holds all the records associated to the Handover Select and Alternative Carriers.
     */
    NdefMessage createMessage(ArrayList<IAlternativeCarrierRecord> acRecords,
                              ArrayList<HandoverSelectRecord> HandoverSelectRecords);

    /**
     * Instantiates a record using reflection.
     *
     * @param recordClass
     *            Class of the record to be created.
     * @return the created record or null if it could not be created.
     */
    <T extends HandoverSelectRecord> T createRecord(Class<T> recordClass);

    /**
     * Factory operation to create an Alternative Carrier Record.
     *
     * @param cr
     *            Carrier Record
     * @param auxRecords
     *            Auxiliary Records
     * @return a new Alternative Carrier Record, or null if the carrier record is null.
     */
    AlternativeCarrierRecord createAcRecord(CarrierRecord cr, ArrayList<HandoverSelectRecord> auxRecords);
}
