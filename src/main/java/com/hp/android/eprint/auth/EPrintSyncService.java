/*
 * Bound service that builds a sync adapter in onCreate and returns its binder to clients that
 * bind.
 */
package com.hp.android.eprint.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EPrintSyncService extends Service
{
	
	private SyncAdapterImpl syncAdapter;

	@Override
	public IBinder onBind(Intent intent)
	{
		return syncAdapter.getSyncAdapterBinder();
	}

	@Override
	public void onCreate()
	{
		syncAdapter = new SyncAdapterImpl(this);
	}

}
