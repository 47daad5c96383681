/*
 * Lets an option override just one of three text getters. Each default hands the call to the next
 * in the ring title, label, display name, so an implementation must override at least one of them
 * for a call to finish.
 */
package com.hp.eprint.preference;

import android.content.Context;

/**
 * A print option whose constants show a translated text. Each option names that text its own way
 * (getTitle, getLabel or getDisplayName) and overrides that one; the other two hand on to it.
 */
public interface LocalizedOption {

    default String getTitle(Context context) {
        return getLabel(context);
    }

    default String getLabel(Context context) {
        return getDisplayName(context);
    }

    default String getDisplayName(Context context) {
        return getTitle(context);
    }
}
