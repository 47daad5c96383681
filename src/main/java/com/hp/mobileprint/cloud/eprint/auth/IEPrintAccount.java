package com.hp.mobileprint.cloud.eprint.auth;

import android.os.Bundle;

/**
 * The cloud account a print service request is made for.
 */
public interface IEPrintAccount {

    /** Takes the account from a request's extras; false when they carry none. */
    boolean setupAccount(Bundle extras);

    /** The Authorization header value for cloud requests. */
    String getAuthHeader();

    /** The account's name (its email address). */
    String getName();
}
