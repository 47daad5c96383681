package com.hp.android.eprint.registration;

/**
 * Told whether the user accepted the notice that the document is processed remotely.
 */
public interface ConfirmationListener {

    void onAccepted();

    void onDeclined();
}
