/*
 * Lets an object supply its summary text, using an Android Context.
 */
package com.hp.mobileprint.cloud.eprint.preference;

import android.content.Context;

public interface Summarizable {
	String getSummary(Context context);
}
