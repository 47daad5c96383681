/*
 * Abstract fragment base that exposes the inherited onNewIntent through a public forwarding call,
 * so code holding the container can pass a new intent in, and that makes subclasses say whether
 * they consume a back press.
 */
package com.hp.eprint.views;

import android.content.Intent;

import com.hp.android.print.preview.BaseFragment;

/**
 * Base class for fragments that forward new intents and handle the back key.
 */
public abstract class TabletContainer extends BaseFragment {

    /**
     * Called when the back key is pressed.
     * 
     * @return <code>true</code> if the event was consumed.
     */
    public abstract boolean onBackPressed();

    /**
     * Call the {@link #onNewIntent(Intent)} method.
     * 
     * @param intent the new intent
     */
    public void callOnNewIntent(Intent intent) {
        onNewIntent(intent);
    }
}
