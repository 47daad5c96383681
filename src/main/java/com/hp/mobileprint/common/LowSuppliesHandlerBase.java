package com.hp.mobileprint.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base for classes that supply the Intent to start when a status reports low supplies.
 */
public abstract class LowSuppliesHandlerBase {

	/**
	 * application context
	 */
	protected final Context mContext;

	/**
	 * Low Supplies Handler is configured with the application's context instance.
	 */
	public LowSuppliesHandlerBase(Context context) {
		// Kept so subclasses can build Intents; the reference is held for the object's whole
		// lifetime.
		mContext = context;
	}
	
	/**
	 * Returns the Intent for low supplies handling
	 */
	public abstract Intent getHandlingIntent(Bundle statusExtras);
}
