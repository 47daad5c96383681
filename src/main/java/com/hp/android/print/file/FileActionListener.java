/*
 * Callbacks a file browser host implements; several pass the FolderBrowserFragment that raised the
 * event, and a folder opening passes both the parent fragment and the new one.
 */
package com.hp.android.print.file;

import java.io.File;

/**
 * A listener that receives events from the file browser.
 */
public interface FileActionListener {

    void onTitleChanged(CharSequence title);

    void onModeChanged(boolean editModeEnabled);

    void onAccountUnlinked();

    void onErrorDismissed(FolderBrowserFragment fragment);

    void onDismiss();

    void onFileSelected(FolderBrowserFragment fragment, File file, Boolean select);

    void onFolderOpened(FolderBrowserFragment parentFragment, FolderBrowserFragment folderFragment);

    void onFolderRefreshing(FolderBrowserFragment fragment);
}
