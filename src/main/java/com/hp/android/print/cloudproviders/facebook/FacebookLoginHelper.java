/*
 * Runs the Facebook login for a host Activity and turns the result into a FacebookCloudAccount.
 * startLogin configures the SDK, registers loginCallback with a new CallbackManager and starts the
 * login flow. The host must forward onActivityResult here so the result reaches loginCallback. On
 * success, loadProfile asks the Graph API for the user's profile, builds the account and passes it
 * through CloudManager.logout before handing it to the caller's callback. A cancel only presses
 * back on the activity; an error goes to the caller.
 */
package com.hp.android.print.cloudproviders.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.hp.android.print.cloudproviders.CloudAccount;
import com.hp.android.print.cloudproviders.CloudAuthCallback;
import com.hp.android.print.cloudproviders.CloudManager;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.AppConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Very basic class to provide the login helper for FaceBook.
 */
public class FacebookLoginHelper {

    private static final String TAG = FacebookLoginHelper.class.getName();

    /**
     * Created in startLogin, so startLogin must run before onActivityResult is forwarded.
     */
    private CallbackManager callbackManager;

    private Activity activity;

    /**
     * Set in startLogin; notifySuccess and notifyError do nothing while it is null.
     */
    private CloudAuthCallback accountCallback;

    public FacebookLoginHelper(Activity activity) {
        this.activity = activity;
    }

    private final FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult result) {
            loadProfile(result, new CloudAuthCallback() {
                @Override
                public void onAuthSuccess(CloudAccount account) {
                    CloudManager.getInstance().logout(account);
                    notifySuccess(account);
                }

                @Override
                public void onAuthError(Throwable t) {
                    notifyError(t);
                }
            });
        }

        @Override
        public void onCancel() {
            // A cancel fires neither callback method; the back press is the only reaction.
            activity.onBackPressed();

            Logger.warning(TAG, "Facebook login canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Logger.warning(TAG, "Facebook login error", error);

            // The Facebook exception is passed on unchanged, so the host can examine its message,
            // as CloudFacebookAccountActivity does for its no-network message.
            notifyError(error);
        }
    };

    /**
     * Loads the account profile information.
     *
     * @param profileInfo  Result of the login process
     * @param callback Returns the account information via callback or error info.
     */
    private void loadProfile(LoginResult profileInfo, @NonNull final CloudAuthCallback callback) {
        final Map<String, Object> params = new HashMap<String, Object>();
        // The map starts with the access token; the Graph callback adds USER_ID and
        // ACCOUNT_USERNAME, the same keys FacebookCloudAccount reads.
        params.put("TOKEN", profileInfo.getAccessToken().getToken());

        GraphRequest request = GraphRequest.newMeRequest(profileInfo.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                try {
                    // A null response object and a missing "id" or "name" field both report an
                    // error with a null Throwable, so the caller cannot tell these cases apart.
                    if (jsonObject == null) {
                        callback.onAuthError(null);
                    } else {
                        params.put("USER_ID", jsonObject.getString("id"));
                        params.put("ACCOUNT_USERNAME", jsonObject.getString("name"));

                        CloudAccount account = new FacebookCloudAccount(params);

                        callback.onAuthSuccess(account);
                    }
                } catch (JSONException e) {
                    callback.onAuthError(null);
                }
            }
        });

        Bundle parameters = new Bundle();
        // Asks for email and name; the email is never read, and the "id" read in the callback is
        // not listed here.
        parameters.putString("fields", "email,name");

        request.setParameters(parameters);
        // Returns at once; the callback above runs when the Graph response arrives.
        request.executeAsync();
    }

    private void notifySuccess(CloudAccount account) {
        if (accountCallback != null) {
            accountCallback.onAuthSuccess(account);
        }
    }

    private void notifyError(Throwable t) {
        if (accountCallback != null) {
            accountCallback.onAuthError(t);
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        callbackManager.onActivityResult(requestCode, responseCode, data);
    }

    public void startLogin(CloudAuthCallback callback) {
        // Each call creates a new CallbackManager and registers loginCallback with it again.
        callbackManager = CallbackManager.Factory.create();
        accountCallback = callback;

        // The domain from AppConfig is set before sdkInitialize.
        FacebookSdk.setFacebookDomain(AppConfig.getString("FACEBOOK_DOMAIN"));
        FacebookSdk.sdkInitialize(activity);
        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("user_about_me", "user_photos"));
    }

}
