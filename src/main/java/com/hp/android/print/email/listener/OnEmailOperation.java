/*
 * Callbacks for the email views: account, email and folder selection, account removal and editing,
 * a request to load folders, reading the selected folder, and toggling horizontal scrolling.
 */
package com.hp.android.print.email.listener;

import com.hp.android.print.email.connection.Email;
import com.hp.android.print.email.connection.EmailAccount;
import com.hp.android.print.email.gmail.FolderInfo;

/**
 * Listener for all operations on emails fragments
 */
public interface OnEmailOperation
{
    void onAccountSelect(EmailAccount emailAccount);

    void onEmailSelect(Email email);

    void onAccountRemoved(EmailAccount emailAccount);

    void onFolderSelect(FolderInfo folderPojo);

    void loadFoldersList();

    void onAccountEdit();

    FolderInfo getSelectedFolder();

    void setHorizontalScrollEnabled(boolean enabled);
}
