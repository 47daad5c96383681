/*
 * Lets a caller get an NfcHelper from any object that implements it.
 */
package com.hp.android.print.nfc;

public interface NfcHelperProvider {
    NfcHelper getNfcHelper();
}
