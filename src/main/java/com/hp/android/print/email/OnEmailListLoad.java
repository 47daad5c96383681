/*
 * Callbacks through which the email tasks report results: SearchEmailsTask uses onListLoaded and
 * onError, and RefreshEmailsTask uses onRefreshEmail and onRefreshError.
 */
package com.hp.android.print.email;

import com.hp.android.print.email.connection.Email;

import java.util.List;

public interface OnEmailListLoad {

    public void onListLoaded(List<Email> emails, Integer totalCount);
    public void onPartialListLoad(Email email, Integer totalCount);
    public void onSearchEmailComplete(List<Email> emails);
    public void onError(Exception e);
    public void onRefreshEmail(List<Email> newEmails, Integer newFolderCount);
    public void onRefreshError(Exception e);

}
