/*
 * Runs an OAuth sign-in inside a WebView and reports the outcome to the host activity. The login
 * settings come from an activity implementing OAuthConfigProvider at attach time, and
 * onActivityCreated loads their URL and logs the login start for analytics. When navigation
 * reaches the redirect URI, the settings decide whether to start the token exchange, which ends in
 * the callback built in the constructor. On success the account's credentials are saved through
 * CloudManager and the activity finishes with RESULT_OK and the provider; on failure an error
 * dialog is shown. One non-cancelable progress dialog tracks page loads and the exchange.
 */
package com.hp.android.print.cloudproviders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.dropbox.DropboxAuthenticator;
import com.hp.android.print.cloudproviders.onedrive.OneDriveAuthProvider;
import com.hp.android.print.preview.BasePreviewFragment;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.services.analytics.AnalyticsIntents;

public class CloudOAuthFragment extends BasePreviewFragment {
    /**
     * Substring that marks a redirect as a refused sign-in.
     */
    public static final String ACCESS_DENIED_PARAM = "access_denied";

    private WebView webView;
    private CloudUrlBuilder loginConfig;
    protected CloudAuthCallback callback;
    protected ProgressDialog progressDialog;

    public CloudOAuthFragment() {
        callback = new CloudAuthCallback() {
            @Override
            public void onAuthSuccess(CloudAccount authResponse) {
                progressDialog.dismiss();

                // CloudManager.logout calls saveCredentials on the account, storing it before the
                // result is delivered.
                CloudManager.getInstance().logout(authResponse);
                FragmentActivity activity = getActivity();
                // The fragment may be detached when the exchange completes; in that case no result
                // is set and the activity is not finished.
                if (activity != null) {
                    Intent resultIntent = new Intent();
                    // CloudContainerFragment reads this extra when it handles the result.
                    resultIntent.putExtra("CLOUD_ADD_PROVIDER", authResponse.provider);
                    activity.startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_CLOUD_ADD_SUCCESS));
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    activity.finish();
                }
            }


            @Override
            public void onAuthError(Throwable error) {
                progressDialog.dismiss();
                // No dismiss listener is given, so the user stays on the login page.
                DialogUtils.showErrorDialog(getContext(), R.string.cGenericError, (DialogInterface.OnDismissListener) null);
            }
        };
    }

    public void logLoginStart() {
        // The analytics type stays null for settings that are neither OneDrive nor Dropbox.
        String type = null;
        if (loginConfig instanceof OneDriveAuthProvider) {
            type = CloudProviderType.ONEDRIVE.analyticsKey;
        } else if (loginConfig instanceof DropboxAuthenticator) {
            type = CloudProviderType.DROPBOX.analyticsKey;
        }

        Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_CLOUD_LOGIN.getUrl(), type);
        getActivity().startService(intent);

    }

    public void setLoginConfig(CloudUrlBuilder loginData) {
        // onAttach overwrites this value, so a value set here lasts only if the call comes after
        // attaching.
        this.loginConfig = loginData;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The single dialog shown and dismissed by the web client, the callback and onDestroyView;
        // the user cannot cancel it.
        progressDialog = DialogUtils.createProgressDialog(getContext(), R.string.cLoadingEllipsis, getString(R.string.cPleaseWait), null);
        progressDialog.setCancelable(false);
        // Without settings nothing loads and no analytics event is sent.
        if (loginConfig != null) {
            webView.loadUrl(loginConfig.buildUrl());
            logLoginStart();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        // A host that is not an OAuthConfigProvider leaves the settings null.
        if (activity instanceof OAuthConfigProvider) {
            this.loginConfig = ((OAuthConfigProvider) activity).getLoginConfig();
        } else {
            this.loginConfig = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cloud_oauth_authentication, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stopping the load and removing the client keep page callbacks from reaching this
        // fragment after its view is gone.
        webView.stopLoading();
        webView.setWebViewClient(null);
        progressDialog.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginConfig = null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView) view.findViewById(R.id.web_view);
        // JavaScript is enabled for the login pages; the annotation silences the lint warning
        // about it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shown only while the fragment is attached.
            if (getActivity() != null)
                progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean handled;
            // Within the redirect URI, a matching redirect starts the token exchange, and an
            // access-denied URL leaves the screen. Both are reported as handled.
            if (url.startsWith(loginConfig.getRedirectUri())) {

                if (loginConfig.shouldHandleRedirect(url)) {
                    if (!progressDialog.isShowing()) {
                        // Shown unless a page load already showed it.
                        progressDialog.show();
                    }

                    loginConfig.startAuth(url, callback);
                } else if (url.contains(ACCESS_DENIED_PARAM)) {
                    progressDialog.dismiss();

                    // Leaves the screen by a back press on the host, if the fragment is still
                    // attached.
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity != null) {
                        fragmentActivity.onBackPressed();
                    }
                }
                // Any URL under the redirect URI counts as handled, even one matching neither
                // case, so the WebView never loads it.
                handled = true;
            } else {
                // Other URLs fall back to the default client, which lets the WebView load them.
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }
    };

    /**
     * Implemented by the host activity to supply the login settings read in onAttach.
     */
    public interface OAuthConfigProvider {
        CloudUrlBuilder getLoginConfig();
    }

}
