package com.hp.android.eprint.registration;

/**
 * Told whether the user went on past a warning or dismissed it.
 */
public interface WarningListener {

    void onConfirmed();

    void onDismissed();
}
