package com.hp.android.print.file;

import java.io.File;

/**
 * A listener that receives events from the file browser.
 */
public interface FileActionListener {

    void onMessageShown(CharSequence message);

    void onModeChanged(boolean editModeEnabled);

    void onSelectionCleared();

    void onFileOpened(FolderBrowserFragment fragment);

    void onDismiss();

    /**
     * select is a boxed Boolean, so callers may pass null.
     */
    void onFileSelected(FolderBrowserFragment fragment, File file, Boolean select);

    void onFilesMerged(FolderBrowserFragment otherFragment, FolderBrowserFragment currentFragment);

    void onFileRemoved(FolderBrowserFragment fragment);
}
