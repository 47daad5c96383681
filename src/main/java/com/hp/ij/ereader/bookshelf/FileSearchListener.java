/*
 * FileSearchTask's callbacks, made on its thread: one per matching file, then one when done.
 */
package com.hp.ij.ereader.bookshelf;

import java.io.File;

/**
 * Told about each document a FileSearchTask finds, and when the search ends.
 */
public interface FileSearchListener {
    void onFileFound(File file);

    void onSearchFinished();
}
