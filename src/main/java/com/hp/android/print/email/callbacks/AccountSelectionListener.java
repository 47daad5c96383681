package com.hp.android.print.email.callbacks;

import com.hp.android.print.email.gmail.EmailMessage;

/**
 * Notified when a message is picked from an account's message list.
 */
public interface AccountSelectionListener {

    /**
     * Called when a message was selected
     * @param message Message object
     */
    void onMessageSelected(EmailMessage message);

}
