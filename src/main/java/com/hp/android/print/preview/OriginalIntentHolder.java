/*
 * Gives access to the intent a screen was started with.
 */
package com.hp.android.print.preview;

import android.content.Intent;

public interface OriginalIntentHolder {

	public Intent getOriginalIntent();
	
}
