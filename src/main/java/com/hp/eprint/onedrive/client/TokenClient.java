package com.hp.eprint.onedrive.client;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.Response2;
import com.hp.eprint.client.ServiceRequest;
import com.hp.eprint.onedrive.OneDriveConfig;
import com.hp.eprint.cloud.onedrive.client.request.TokenRequest;
import com.hp.eprint.onedrive.model.TokenResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Exchanges an authorization code for tokens by sending the client id, secret, redirect URI and
 * code to the token endpoint as a form. The result is a TokenResponse stamped with the time it was
 * received, or null after an IO failure, which is logged.
 */
public class TokenClient extends ServiceRequest{
	
	String code ;
	String clientId;
	String clientSecret;
	String redirectUri;
	
	private String TAG = TokenClient.class.getName() ;
	
	public TokenClient(AuthAccount account, String clientId, String clientSecret, String redirectUri, String code) {
		// Passing true makes getBaseUrl return the token URL instead of the API URL.
		super(account, new OneDriveConfig(true));
		this.code = code;
		this.clientId=clientId;
		this.redirectUri =redirectUri;
		this.clientSecret = clientSecret;
	}

	public TokenResponse requestToken(){
		Response2 response = null;
		try {
			response = connector.executeAs(new TokenRequest(clientId, clientSecret, redirectUri, code), getHeaders(), TokenResponse.class);

		} catch (IOException e) {
			Logger.warning(
					TAG,
					"IO Exception :: "
							+ e.getMessage());
		}
		if(response!=null){
			TokenResponse tr = (TokenResponse)response.getBody();
			// Stores the receipt time in whole epoch seconds, truncating the milliseconds; for
			// example, 5999 ms becomes 5.
			tr.expiresAt = (System.currentTimeMillis()/1000);
		}
		return response == null ? null : (TokenResponse)response.getBody();
	}
	@Override
	protected Map<String, String> getHeaders() {
		final Map<String, String> headers = new HashMap<String, String>();
		// No Authorization header is sent, because the client credentials travel in the form body.
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		return headers;
	}
	

}
