/*
 * Base class for factories that turn a Bundle into an Intent, keeping the Context so subclasses
 * can use it.
 */
package com.hp.mobileprint.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class IntentFactory {
    protected final Context context;

    public abstract Intent createIntent(Bundle bundle);

    public IntentFactory(Context context) {
        this.context = context;
    }
}
