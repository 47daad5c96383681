package com.hp.android.print.email.callbacks;

import com.hp.android.print.email.gmail.Credentials;

import java.util.ArrayList;

/**
 * Interface for callbacks when the operation for retrieval of a list of email accounts is executed
 */
public interface EmailListCallback {

    /**
     * Receives the loaded credentials when the account list has been retrieved.
     */
    void onAccountsLoaded(ArrayList<Credentials> credentials);

    void onError(Exception e);

}
