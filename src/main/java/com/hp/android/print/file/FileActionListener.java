package com.hp.android.print.file;

import java.io.File;

/**
 * A listener that receives events from the file browser.
 */
public interface FileActionListener {

    void onMessageShown(CharSequence message);

    void onModeChanged(boolean editModeEnabled);

    void onSelectionCleared();

    void onFileOpened(FileBrowserFragment2 fragment);

    void onDismiss();

    /**
     * select is a boxed Boolean, so callers may pass null.
     */
    void onFileSelected(FileBrowserFragment2 fragment, File file, Boolean select);

    void onFilesMerged(FileBrowserFragment2 otherFragment, FileBrowserFragment2 currentFragment);

    void onFileRemoved(FileBrowserFragment2 fragment);
}
