/*
 * Base for preview screens that routes a back press first to a current preview fragment that is
 * showing its settings. Otherwise the press goes to the subclass's canHandleBack, and
 * deliverIntent hands intents to onNewIntent.
 */
package com.hp.eprint.views;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;

import com.hp.android.print.preview.BasePreviewFragment;
import com.hp.android.print.preview.PrintPreviewFragment;

public abstract class PreviewBaseActivity extends BasePreviewFragment {

    public void deliverIntent(Intent intent) {
        onNewIntent(intent);
    }

    protected abstract PrintPreviewFragment getCurrentFragment();

    protected abstract boolean canHandleBack();

    public final boolean handleBackPressed() {
        boolean handled = false;
        PrintPreviewFragment f = getCurrentFragment();
        if (null != f && f.isAdded() && f.isSettingsShowing()) {
            handled = true;
            f.handleBackNavigation();
        } else if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // Before the lifecycle reaches STARTED, the press is reported as unhandled.
            handled = canHandleBack();
        }
        return handled;
    }

}
