/*
 * Lets a caller obtain the NfcHelper that holds pending NFC work.
 */
package com.hp.android.print.nfc;

public interface ActionsProvider {
    public NfcHelper getPendingActions();
}
