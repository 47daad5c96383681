/*
 * Single-method contract for handing out an Intent held by the implementer.
 */
package com.hp.android.print.preview;

import android.content.Intent;

public interface IntentProvider {
    public Intent getOriginalIntent();
}
