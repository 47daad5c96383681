/*
 * Mail account backed by the Gmail API. attachContext must run before the loader can use the
 * account. It builds a Google credential for the stored username and creates the Gmail service
 * from it. It then records the account name the credential reports, and requiresAuth stays true
 * while that name is null. The two maps cache, per label id, the message ids listed so far and the
 * page token for the next listing.
 */
package com.hp.android.print.email.gmail;

import android.content.Context;
import android.support.annotation.NonNull;

import com.hp.android.print.email.GmailAuthHelper;

import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.AuthenticationFailedException;

public class GmailAccount extends MailAccount {
    public static final String CLASS_NAME = GmailAccount.class.getName();

    private static final String LABEL_INBOX = "INBOX";

    private String accountName;

    private com.google.api.services.gmail.Gmail service;

    final HashMap<String, ArrayList<String>> messageIdsByQuery =
            new HashMap<>();

    /**
     * Read and written by the loader inside its synchronized block on messageIdsByQuery, so both
     * maps change together.
     */
    final HashMap<String, String> pageTokens = new HashMap<>();

    public static class AuthFailedException extends AuthenticationFailedException {
        AuthFailedException() {
            super();
        }

        AuthFailedException(String loginError) {
            super(loginError);
        }
    }

    private void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public String getDefaultFolder() {
        return LABEL_INBOX;
    }

    @Override
    public void attachContext(@NonNull Context context) {
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credentials = GmailAuthHelper.createCredential(context);

        credentials.setSelectedAccountName(getUsername());

        setService(GmailAuthHelper.buildGmailService(credentials));
        setAccountName(credentials.getSelectedAccountName());
    }

    public void setService(com.google.api.services.gmail.Gmail service) {
        this.service = service;
    }

    @Override
    public boolean requiresAuth() {
        return getAccountName() == null;
    }

    public com.google.api.services.gmail.Gmail getService() {
        return service;
    }

    String getAccountName() {
        return accountName;
    }
}
