/*
 * Bound service that creates an authenticator in onCreate and returns that authenticator's binder
 * to each client that binds.
 */
package com.hp.android.eprint.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.hp.android.print.auth.EprintAccountAuthenticator;

/**
 * Exports an authenticator implementation to the accounts application.
 * 
 */
public class AuthanticationService extends Service {

	private EprintAccountAuthenticator authenticator;

	@Override
	public IBinder onBind(Intent intent) {
		// Android calls onCreate before onBind, so the field is already set here.
		return authenticator.getIBinder();
	}

	@Override
	public void onCreate() {
		authenticator = new EprintAccountAuthenticator(this);
	}

}
