/*
 * Text watcher that updates the button's enabled state after each edit of the watched field.
 */
package com.hp.android.print.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Enables a button while the watched text field holds some non-blank text.
 */
public class ButtonEnabler implements TextWatcher {
    private final View button;

    public ButtonEnabler(View button) {
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Spaces alone count as empty: "  " disables and " a " enables. Nothing sets the state
        // before the first edit.
        button.setEnabled(s.toString().trim().length() > 0);
    }
}
