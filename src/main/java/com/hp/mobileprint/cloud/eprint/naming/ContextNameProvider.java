/*
 * Declares one method that derives a name string from an Android Context.
 */
package com.hp.mobileprint.cloud.eprint.naming;

import android.content.Context;

public interface ContextNameProvider {

    String resolveName(Context c);
}
