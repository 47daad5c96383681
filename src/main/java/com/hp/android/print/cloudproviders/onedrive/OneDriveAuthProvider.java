/*
 * Supplies the base URL builder with the OneDrive authorize endpoint, the query parameters and the
 * redirect URI, then watches redirects for a code parameter. When a code arrives, startAuth
 * exchanges it for tokens in a background AsyncTask. The new account or an error is then reported
 * to the callback on the main thread.
 */
package com.hp.android.print.cloudproviders.onedrive;

import android.os.AsyncTask;

import com.hp.android.print.cloudproviders.CloudAccount;
import com.hp.android.print.cloudproviders.CloudAuthCallback;
import com.hp.android.print.cloudproviders.CloudUrlBuilder;
import com.hp.eprint.onedrive.client.TokenClient;
import com.hp.eprint.onedrive.model.TokenResponse;
import com.hp.eprint.utils.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * OneDrive sign-in: the login page redirects with an authorization code, which is exchanged for
 * the access and refresh tokens of a new {@link OneDriveAccount}.
 */
public class OneDriveAuthProvider extends CloudUrlBuilder {

    /**
     * Read from AppConfig once, when the class is loaded.
     */
    public static final String AUTHORIZE_URL = AppConfig.getString("ONEDRIVE_AUTHORIZE_URL");
    public static final String CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_ONEDRIVE_CLIENT_SECRET";
    public static final String REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";

    private static final String CODE_PARAM = "code";

    @Override
    protected String getRedirectUri() {
        return REDIRECT_URI;
    }

    @Override
    protected HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", CLIENT_ID);
        // The scopes are joined with %20, an encoded space; wl.offline_access is the scope that
        // brings back a refresh token.
        params.put("scope", "onedrive.readonly%20wl.signin%20wl.offline_access%20wl.emails");
        params.put("response_type", CODE_PARAM);
        params.put("redirect_uri", REDIRECT_URI);
        return params;
    }

    @Override
    protected String getAuthEndpoint() {
        return AUTHORIZE_URL;
    }

    @Override
    protected boolean shouldHandleRedirect(String url) {
        // Any redirect URL that carries a code parameter is handled; redirects without one are
        // left to the base class.
        return extractParam(url, CODE_PARAM) != null;
    }

    @Override
    protected void startAuth(String url, final CloudAuthCallback callback) {
        final String code = extractParam(url, CODE_PARAM);
        new AsyncTask<Void, Void, TokenResponse>() {
            @Override
            protected TokenResponse doInBackground(Void... params) {
                // Runs on the background thread; a null or invalid response turns into onAuthError
                // in onPostExecute.
                return new TokenClient(null, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI, code).requestToken();
            }

            @Override
            protected void onPostExecute(TokenResponse token) {
                if (token != null && token.isValid()) {
                    callback.onAuthSuccess(createAccount(token));
                } else {
                    callback.onAuthError(new IllegalStateException("OneDrive refused the authorization code"));
                }
            }
        }.execute();
    }

    /**
     * Builds the credential map for a new account. The stored expiry is expiresAt plus expiresIn
     * (for example, 1000 + 3600 = 4600), and OneDriveAccount.isTokenExpired compares that sum with
     * the clock in seconds. The user name is always the fixed text "OneDrive".
     */
    static CloudAccount createAccount(TokenResponse token) {
        Map<String, Object> credentials = new HashMap<>();
        credentials.put(CloudAccount.KEY_TOKEN, token.accessToken);
        credentials.put(OneDriveAccount.KEY_REFRESH_TOKEN, token.refreshToken);
        credentials.put(OneDriveAccount.KEY_EXPIRES_AT, token.expiresAt + token.expiresIn);
        credentials.put(CloudAccount.KEY_ACCOUNT_USERNAME, "OneDrive");
        return new OneDriveAccount(credentials);
    }
}
