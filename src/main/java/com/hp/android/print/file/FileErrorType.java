/*
 * Each error type maps to one string resource, which callers format into the message shown to the
 * user.
 */
package com.hp.android.print.file;

import com.hp.android.print.R;

/**
 * Why listing or fetching a file failed, as reported to a {@link FileOperationCallback}, with the
 * message shown for it. Every message but the download one takes the source's name.
 */
public enum FileErrorType {
    DATASOURCE_ERROR(R.string.cErrorDatasource),
    NO_INTERNET_CONNECTION(R.string.cErrorNoInternetSource),
    ACCOUNT_UNLINKED_ERROR(R.string.cErrorAccountUnlinked),
    FOLDER_NOT_FOUND_ERROR(R.string.cErrorFolderNotFound),
    FILE_NOT_FOUND_ERROR(R.string.cErrorFileNotFound),
    DOWNLOADING_ERROR(R.string.cErrorDownloading);

    /**
     * String resource id; FolderBrowserFragment formats it with the source title in the dialogs it
     * shows, except for DOWNLOADING_ERROR, which it shows as is.
     */
    private final int messageResId;

    FileErrorType(int messageResId) {
        this.messageResId = messageResId;
    }

    public int getMessageResId() {
        return messageResId;
    }
}
