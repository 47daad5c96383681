package com.hp.android.print.email.callbacks;

import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.MailAccount;

/**
 * Interface for the email account view
 */
public interface EmailAccountView {

    /**
     * Shows the given account
     * @param account Account to show
     */
    void showAccount(MailAccount account);

    /**
     * Shows the given account
     * @param account Account to show
     * @param skipMessage Should the message be skipped
     */
    void showAccount(MailAccount account, boolean skipMessage);

    /**
     * Shows the given message
     * @param message Message to show
     */
    void showMessage(EmailMessage message);

    /**
     * Shows the given credentials
     */
    void showCredentials(Credentials credentials);

    /**
     * Changes the loading status of the view
     * @param loading Is the view loading
     */
    void setLoading(boolean loading);

    /**
     * Called when an account is deleted
     * @param account Deleted account
     */
    void onAccountDeleted(MailAccount account);

    /**
     * Returns the current credentials the UI is setting
     * @return the entered credentials
     */
    Credentials getCredentials();

    /**
     * Resets to the default state
     */
    void resetView();

}
