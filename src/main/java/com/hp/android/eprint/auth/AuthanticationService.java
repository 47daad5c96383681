package com.hp.android.eprint.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Exports an authenticator implementation to the accounts application.
 * 
 */
public class AuthanticationService extends Service {

	/**
	 * Set in onCreate, which the platform runs before onBind, so onBind never sees null.
	 */
	private AuthenticatorImpl authenticator;

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

	@Override
	public void onCreate() {
		// One authenticator per service instance, created with the service as its context.
		authenticator = new AuthenticatorImpl(this);
	}

}
