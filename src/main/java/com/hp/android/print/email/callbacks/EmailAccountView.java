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
     * @param skipMessage whether the switch is delayed
     */
    void showAccount(MailAccount account, boolean skipMessage);

    /**
     * Shows the messages of the given folder
     */
    void onFolderSelected(Credentials folder);

    /**
     * Shows the given message
     */
    void onEmailSelected(EmailMessage message);

    /**
     * @return the folder being shown
     */
    Credentials getSelectedFolder();

    /**
     * Called when the account was deleted or its access was lost
     * @param account the deleted account
     */
    void onAccountDeleted(MailAccount account);

    /**
     * Called when the user removed the account from the account list
     */
    void onAccountRemoved(MailAccount account);

    /**
     * Called when the account settings were edited
     */
    void onAccountUpdated();

    /**
     * Asks for the accounts permission the account needs
     */
    void requestAccountAccess(MailAccount account);

    void setInteractionEnabled(boolean enabled);

    void setProgressVisible(boolean visible);
}
