/*
 * Base for activities whose context is wrapped with the Calligraphy library so its font settings
 * reach inflated views, and which set up DialogUtils with the activity on creation.
 */
package com.hp.android.print.diagnosticsandusage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.hp.android.print.utils.DialogUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

abstract class CalligraphyActivity extends Activity {

    /**
     * Returns true for every context, so attachBaseContext always wraps.
     */
    private boolean shouldWrapContext(@NonNull Context baseContext) {
        return true;
    }

	/**
	 * The wrap has to happen here, before any layout inflation uses the context.
	 */
	@Override protected void attachBaseContext(Context baseContext) {
        if (shouldWrapContext(baseContext)) {
		    super.attachBaseContext(CalligraphyContextWrapper.wrap(baseContext));
        } else {
            super.attachBaseContext(baseContext);
        }
	}

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DialogUtils.initialize(CalligraphyActivity.this);
	}
}
