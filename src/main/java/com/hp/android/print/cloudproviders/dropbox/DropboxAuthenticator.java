/*
 * Drives Dropbox sign-in through the OAuth2 token flow. getParams and getAuthEndpoint describe the
 * authorize request, shouldHandleRedirect picks out the redirect that carries the token, and
 * startAuth pulls the token out and runs AccountFetchTask. The task asks Dropbox for the current
 * account on a worker thread and packs version, token and email into a credential map. It then
 * hands the built account or the failure to the stored listener on the main thread. HOST and
 * requestConfig are also used by DropboxDataSource, so sign-in and browsing talk to the same
 * servers.
 */
package com.hp.android.print.cloudproviders.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.hp.android.print.cloudproviders.CloudAccount;
import com.hp.android.print.cloudproviders.CloudAuthCallback;
import com.hp.android.print.cloudproviders.CloudProviderFactory;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.cloudproviders.CloudUrlBuilder;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.AppConfig;
import com.squareup.okhttp.OkHttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the Dropbox OAuth2 authorize request and turns the access token returned in the
 * redirect into a {@link com.hp.android.print.cloudproviders.CloudAccount}.
 */
public class DropboxAuthenticator extends CloudUrlBuilder {

    public static final String AUTHORIZE_URL = AppConfig.getString("DROPBOX_AUTHORIZE_URL");

    /** The Dropbox servers, from the service settings: API and content hosts (web and notify go to the API host). */
    static final DbxHost HOST = new DbxHost(AppConfig.getString("DROPBOX_API_HOST"), AppConfig.getString("DROPBOX_CONTENT_HOST"),
            AppConfig.getString("DROPBOX_API_HOST"), AppConfig.getString("DROPBOX_API_HOST"));

    /**
     * The SDK's request settings, over OkHttp, so the platform's trust store (not only the SDK's own
     * roots) decides which servers are trusted.
     */
    static DbxRequestConfig requestConfig(String userAgent) {
        return DbxRequestConfig.newBuilder(userAgent).withHttpRequestor(new OkHttpRequestor(new OkHttpClient())).build();
    }
    public static final String CLIENT_ID = "YOUR_DROPBOX_CLIENT_ID";

    private static final String ACCESS_TOKEN_PARAM = "access_token";

    private static final String TAG = DropboxAuthenticator.class.getName();

    /**
     * Set by startAuth and read only when a task finishes, so a later startAuth call makes any
     * still-running task report to the newer listener.
     */
    private CloudAuthCallback listener;

    @Override
    protected void startAuth(final String authUrl, final CloudAuthCallback listener) {
        this.listener = listener;
        AccountFetchTask task = new AccountFetchTask();
        // authUrl is the redirect URL from the web flow, and only its access_token value reaches
        // the task.
        task.execute(extractParam(authUrl, ACCESS_TOKEN_PARAM));
    }

    @Override
    protected boolean shouldHandleRedirect(String url) {
        // Matches the parameter name anywhere in the URL, not only as a query or fragment key.
        return url.contains(ACCESS_TOKEN_PARAM);
    }

    @Override
    protected String getAuthEndpoint() {
        return AUTHORIZE_URL;
    }

    @Override
    protected HashMap<String, String> getParams() {
        final HashMap<String, String> params = new HashMap<>();
        params.put("client_id", CLIENT_ID);
        params.put("redirect_uri", getRedirectUri());
        // The token response type makes Dropbox put the access token straight into the redirect,
        // so no code exchange step follows. force_reapprove asks for the approval page to be shown
        // even if the app was approved before.
        params.put("response_type", "token");
        params.put("force_reapprove", "true");

        return params;
    }

    public class AccountFetchTask extends AsyncTask<String, Void, Object> {

        @Override
        protected Object doInBackground(String... params) {
            return fetchAccount(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // An Exception goes to onAuthError and a CloudAccount or null goes to onAuthSuccess.
            // Any other result type is dropped without a callback.
            if (listener != null) {
                if (result instanceof Exception) {
                    listener.onAuthError((Exception) result);
                } else if (result == null || result instanceof CloudAccount) {
                    listener.onAuthSuccess((CloudAccount) result);
                }
            }
        }

        /**
         * Runs on the worker thread. Only DbxException is caught and returned as the result, which
         * onPostExecute then routes to onAuthError.
         */
        protected Object fetchAccount(String[] params) {
            String token = params[0];
            Object result;
            try {
                String userAgent = "ExamplePrint";
                DbxRequestConfig config = requestConfig(userAgent);
                DbxClientV2 client = new DbxClientV2(config, token, HOST);
                FullAccount account = client.users().getCurrentAccount();

                Map<String, Object> credentialMap = new HashMap<>();
                // These keys and this version match the ones DropboxAccount.loadCredentials reads
                // back.
                credentialMap.put(DropboxAccount.VERSION_KEY, DropboxAccount.CURRENT_VERSION);
                credentialMap.put("TOKEN", token);
                credentialMap.put("ACCOUNT_USERNAME", account.getEmail());

                result = CloudProviderFactory.createProviderFromMap(CloudProviderType.DROPBOX,
                        credentialMap);
            } catch (DbxException e) {
                Logger.warning(TAG, e.getMessage(), e);
                result = e;
            }

            return result;
        }
    }

    @Override
    protected String getRedirectUri() {
        return "https://redirect.example/";
    }
}
