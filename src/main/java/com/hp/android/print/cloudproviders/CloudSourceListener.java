/*
 * Notified with the account the user chose as a document source.
 */
package com.hp.android.print.cloudproviders;

public interface CloudSourceListener {

    void onSourceChosen(CloudAccount myAccount);
}
