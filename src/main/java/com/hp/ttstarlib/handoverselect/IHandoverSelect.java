package com.hp.ttstarlib.handoverselect;

import java.util.ArrayList;

/**
 * Read-only view of a parsed Handover Select. Lookups match classes exactly and return only
 * records that parse.
 */
public interface IHandoverSelect {

    /**
     * General method used to obtain any Handover Select record.  If the carrier does not appear in the list,
     * then it won't be returned. You can also find substructures in records, if you include the auxiliary structure into the query.
     * for example:
     *
     * <pre>
     * {@code 
     * IHandoverSelect hs = new HandoverSelectFactory().parseMessage(message);
     * ...
     * WiFiProtectedSetupConfigurationTokenRecord wps =
     *     hs.getRecord(ConnectedCarrierRecord.class, WiFiProtectedSetupConfigurationTokenRecord.class);
     * } 
     * </pre>
     * 
     * @param alternativeCarrier
     *            the alternative carrier record class you are looking for
     *            including the auxiliary carrier classes.
     * @param recordClass
     *            the the record inside the alternative carrier you are looking for The result type.
     * @return The HandoverSelectRecord found, or null if not found in the
     *         Handover Select.
     */
    <U extends CarrierRecord, T extends HandoverSelectRecord> T getRecord(Class<U> alternativeCarrier,
            Class<T> recordClass);

    /**
     * Returns carrier of a specific type.
     *
     * @param recordClass Class of the carrier to be found.
     * @return The carrier or null if the carrier is not found.
     */
    <T extends CarrierRecord> T getCarrierRecord(Class<T> recordClass);

    /**
     * Return all auxiliary carrier records of a specific carrier record.
     *
     * @param carrierClass Class of the carrier whose auxiliary records are returned.
     * @return An ArrayList of all auxiliary records or null if the carrier is not found, it has no auxiliary
     *         records or one of them fails to parse.
     */
    <T extends HandoverSelectRecord> ArrayList<HandoverSelectRecord> getAuxiliaryRecords(Class<T> carrierClass);

    /**
     * Return all alternative carriers.
     * 
     * @return An ArrayList of alternative carriers or null if no alternative carriers
     *         are found.
     */
    ArrayList<IAlternativeCarrierRecord> getAlternativeCarriers();

    /**
     * Return the "dangling" records included in the Handover Select, which
     * means that they are not part of the alternative carrier.
     * 
     * @return An ArrayList of remaining records or null, if no dangling
     *         records are found.
     */
    ArrayList<HandoverSelectRecord> getDanglingRecords();

    /**
     * Returns the "dangling" record of a specific type.
     *
     * @param recordClass Class of the dangling record to be found.
     * @return The dangling record or null, if it is not found.
     */
    <T extends HandoverSelectRecord> T getDanglingRecord(Class<T> recordClass);

}
