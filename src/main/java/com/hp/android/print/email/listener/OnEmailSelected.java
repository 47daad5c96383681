package com.hp.android.print.email.listener;

import com.hp.android.print.email.connection.Email;

/**
 * Notify the component that an email was selected
 */
public interface OnEmailSelected
{
    /**
     * Called with the email the user picked.
     */
    void onEmailSelected(Email email);
}
