/*
 * Lists four scale choices; resolveName returns null for each, so no context-based name exists.
 */
package com.hp.eprint.options;

import android.content.Context;

import com.hp.mobileprint.cloud.eprint.naming.ContextNameProvider;

/** Scale Type option */
public enum ScaleType implements ContextNameProvider {
    ORIGINAL, FILL, FIT, AUTO;

    @Override
    public String resolveName(Context context) {
        return null;
    }
}
