/*
 * Abstract callback that subclasses implement to handle a received Intent.
 */
package com.hp.android.print.wifip2p;

import android.content.Intent;

public abstract class WifiP2pBroadcastCallback
{
	public abstract void onReceive(Intent intent);
}
