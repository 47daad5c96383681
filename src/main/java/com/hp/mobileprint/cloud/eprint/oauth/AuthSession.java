/*
 * A signed-in cloud session: login takes the sign-in from request extras, then supplies the
 * account name and Authorization header.
 */
package com.hp.mobileprint.cloud.eprint.oauth;

import android.os.Bundle;

/**
 * A signed-in session with the cloud print service, taken from a client's request.
 */
public interface AuthSession {
    /**
     * Takes the sign-in the request carries; false when it carries none.
     */
    boolean login(Bundle requestExtras);

    /**
     * The value of the Authorization header for cloud requests.
     */
    String getAuthorizationHeader();

    String getAccountName();
}
