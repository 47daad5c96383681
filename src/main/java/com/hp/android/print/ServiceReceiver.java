/*
 * Forwards every received broadcast to the service class chosen by the subclass. The incoming
 * intent is copied with its action and extras, then given an explicit component.
 */
package com.hp.android.print;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a service.
 */
public abstract class ServiceReceiver extends BroadcastReceiver {

    protected abstract Class<? extends Service> getServiceClass();
	
    @Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setComponent(new ComponentName(context, getServiceClass()));
		context.startService(serviceIntent);
	}
}
