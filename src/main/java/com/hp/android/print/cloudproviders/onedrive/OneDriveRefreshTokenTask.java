/*
 * Requests a new OneDrive token from the client id, secret, refresh token and redirect uri on a
 * background thread and returns the TokenResponse. Any exception from building the client or the
 * request is logged and kept in the public exception field, so a null result with a null exception
 * means the client returned null.
 */
package com.hp.android.print.cloudproviders.onedrive;

import android.os.AsyncTask;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.onedrive.client.TokenClient;
import com.hp.eprint.onedrive.model.TokenResponse;

public class OneDriveRefreshTokenTask extends AsyncTask<Void, Void, TokenResponse> {
    private static String TAG = OneDriveRefreshTokenTask.class.getName();

    private String clientId;
    private String clientSecret;
    private String refreshToken;
    private String redirectUri;

    /**
     * Written only in doInBackground, when the token request throws.
     */
    public Exception exception;

    public OneDriveRefreshTokenTask(String clientId, String clientSecret, String refreshToken, String redirectUri) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        this.redirectUri = redirectUri;
    }

    @Override
    protected TokenResponse doInBackground(Void... params) {
       try {

            TokenClient tokenClient = new TokenClient(null, clientId, clientSecret, refreshToken, redirectUri);

            TokenResponse tokenResponse = tokenClient.requestToken();
            if (tokenResponse != null) {
                return tokenResponse;
            }
        } catch (Exception e) {
            Logger.verbose(TAG, "Onedrive Refresh Token::" + "Exception " + e.getMessage());

            exception = e;
        }
        return null;
    }
}
