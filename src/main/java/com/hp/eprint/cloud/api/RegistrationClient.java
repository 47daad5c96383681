/*
 * Registers an account with the cloud service through OAuth requests and stores the returned token
 * pair on the inherited printer account. sendVerificationEmail posts an email verification config
 * and verifyPin requests an access token. Both send their request through RequestExecutor, which
 * runs it on a worker thread with a bounded wait, and both pass the reply to saveTokens, which
 * parses the form-encoded body. Failures come back as return values rather than exceptions.
 */
package com.hp.eprint.cloud.api;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.ByteResponse;
import com.hp.eprint.client.HttpConnector;
import com.hp.eprint.client.Request;
import com.hp.eprint.client.XmlUtils;
import com.hp.eprint.cloud.service.tokens.AccessTokenRequest;
import com.hp.eprint.cloud.service.tokens.PinResult;
import com.hp.eprint.cloud.service.tokens.TempTokenRequest;
import com.hp.eprint.cloud.data.auth.EmailVerificationConfig;
import com.hp.eprint.cloud.data.auth.Temp;
import com.hp.eprint.cloud.data.auth.Tokens;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Locale;
import java.util.Map;

/**
 * Provides methods to request OAuth tokens for an account
 * and to send a verification email.
 */
public class RegistrationClient extends AuthenticatedClient {

    private static final String VERIFICATION_LINK_TEMPLATE = "http://app.example/registration/?verifier=#VerificationCode#";
    private static final String VERIFICATION_CODE_LOCATION = "InLink";
    private static final String TAG = RegistrationClient.class.getName();

    public RegistrationClient(AuthAccount account) {
        super(account);
    }
    
    public RegistrationClient(AuthAccount account, HttpConnector connector) {
        super(account, connector);
    }

    /**
     * Succeeds only for a 201 reply whose string form parses into a non-empty token and secret.
     * Only then are both written to the printer account, so a partial parse leaves the stored pair
     * unchanged.
     */
    private boolean saveTokens(ByteResponse response) {
        final String body = response.toString();

        if (body != null && response.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
            String[] tokens = parseOAuthTokens(body);

            if (tokens[0] != null && tokens[1] != null && tokens[0].length() > 0 && tokens[1].length() > 0) {
                printer.setToken(tokens[0]);
                printer.setTokenSecret(tokens[1]);
                return true;
            }
        }

        return false;
    }

    private Tokens buildTokens(String emailAddress) {
        EmailVerificationConfig emailConfig = new EmailVerificationConfig();
        emailConfig.setEmailAddress(emailAddress);
        emailConfig.setLinkTemplate(VERIFICATION_LINK_TEMPLATE);
        emailConfig.setVerificationCodeLocation(VERIFICATION_CODE_LOCATION);

        // Only Chinese gets the country appended, e.g. language zh with country TW gives zhtw,
        // while en stays en; Locale.US keeps the lowercasing independent of the device locale.
        String language = Locale.getDefault().getLanguage();
        if (language.equals("zh")) {
            language += Locale.getDefault().getCountry().toLowerCase(Locale.US);
        }
        emailConfig.setLanguage(language);
        
        Temp temp = new Temp();
        temp.setEmailVerificationConfig(emailConfig);

        Tokens tokens = new Tokens();
        tokens.setTemp(temp);

        return tokens;
    }

	/**
	 * Expects the token and then the secret as the first two &-separated pairs, in that order;
	 * otherwise both slots stay null. Each substring keeps the key's trailing '=', which replace
	 * then drops along with any other '=' in the value, so oauth_token=abc&oauth_token_secret=xyz
	 * yields abc and xyz.
	 */
	private String[] parseOAuthTokens(String body) {
		String[] tokens = new String[2];
		String[] respParams = body.split("&");
	
		if (respParams.length >= 2) {
			if (respParams[0].startsWith("oauth_token=") && respParams[1].startsWith("oauth_token_secret=")) {
				tokens[0] = respParams[0].substring(11).replace("=", "");
				tokens[1] = respParams[1].substring(18).replace("=", "");
			}
		}
	
		return tokens;
	}

    /**
     * Requests an access token and saves the returned tokens on success
     *
     * @return see {@link PinResult}
     */
    public PinResult verifyPin() {
        PinResult result;

        if (!isNetworkAvailable()) {
            result = PinResult.UNKNOWN;

        } else {
			AccessTokenRequest request = new AccessTokenRequest();
			ByteResponse response = new RequestExecutor().execute(request, getHeaders());

			// An error reply carries no body (the connector reads none for 400 and up), so only a
			// missing reply is UNKNOWN here.
			if (response == null) {
				result = PinResult.UNKNOWN;

			} else {
				int statusCode = response.getStatusCode();
				// These three statuses are reported as INVALID_PIN. Any other status goes to
				// saveTokens, which gives OK only for a 201 with a parseable token pair.
				if (statusCode == HttpURLConnection.HTTP_NOT_FOUND || statusCode == HttpURLConnection.HTTP_BAD_REQUEST || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					result = PinResult.INVALID_PIN;
				} else {
					result = saveTokens(response) ? PinResult.OK : PinResult.UNKNOWN;
				}
			}
        }

        return result;
    }

    /**
     * Hands the worker thread's reply back through the shared response field; each call site
     * creates a new executor.
     */
    public class RequestExecutor {
        private ByteResponse response;

        /** Executes a {@link Request} and waits 20 seconds for result */
        public ByteResponse execute(final Request request, final Map<String, String> headers) {
            response = null;

            Thread thread = new Thread(new Runnable() {
                @Override
				public void run() {
					try {
						// headers that are not plain ASCII are blanked
						CharsetEncoder ce = Charset.forName("US-ASCII").newEncoder();
						for (Map.Entry<String, String> entry : headers.entrySet()) {
							if (!ce.canEncode(entry.getValue())) {
								// setValue writes through to the caller's header map, so the
								// connector sends the blanked value.
								entry.setValue("");
							}
						}
						response = connector.executeBytes(request, headers);
					} catch (IOException e) {
						Logger.warning(TAG, "IO Exception :: " + e.getMessage());
					}
				}
            });
            try {
                thread.start();
                // Waits at most 20 seconds. If the worker is still running or hit an IOException,
                // response is still null and callers treat that as no reply; the worker is not
                // stopped.
                thread.join(20000);
            } catch (InterruptedException e) {
                Logger.warning(TAG, "Connection Timeout ", e);
            }
            return response;
        }
    }

    /**
     * Sends a verification email to the specified email address.
     *
     * @param emailAddress the cloud ePrint account email address
     * @return true if the tokens from the response were saved, false otherwise
     */
    public boolean sendVerificationEmail(String emailAddress) {
        boolean emailSent = false;

        if (isNetworkAvailable()) {
            byte[] xml = XmlUtils.writeXml(buildTokens(emailAddress), true);
            if (xml != null) {
                TempTokenRequest request = new TempTokenRequest(xml);
                ByteResponse response = new RequestExecutor().execute(request, getHeaders());
                // A saved token also goes into the Authorization header that getHeaders builds for
                // later requests such as verifyPin.
                if (response != null && response.getBody() != null) {
                    emailSent = saveTokens(response);
                }
            }
        }

        return emailSent;
    }

}
