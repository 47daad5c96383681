/*
 * Pairs a carrier record with the records nested under it.
 */
package com.hp.handover;

import java.util.ArrayList;

public interface RecordGroup {
    CarrierRecord getType();
    ArrayList<NfcRecord> getRecords();
}
