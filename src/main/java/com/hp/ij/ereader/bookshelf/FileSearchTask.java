/*
 * Searches a directory tree depth-first on its own thread and reports matching files through a
 * FileSearchListener. Files are matched by the FileType their name maps to. run always calls
 * onSearchFinished after search returns, whether the walk finished or was cut short.
 */
package com.hp.ij.ereader.bookshelf;

import android.os.Environment;

import com.hp.android.print.utils.FileType;

import java.io.File;

/**
 * Walks the external storage on a thread of its own and reports each file of the given types;
 * hidden folders are skipped. An interrupt ends the walk early, and the end is reported either way.
 */
public class FileSearchTask extends Thread {
    private final FileType[] types;
    private final File root;
    /**
     * The listener is set before start is called. When it is null, the walk still runs but reports
     * nothing.
     */
    private FileSearchListener listener;

    public FileSearchTask(FileType[] types) {
        this(types, Environment.getExternalStorageDirectory());
    }

    FileSearchTask(FileType[] types, File root) {
        super("FileSearchTask");
        this.types = types;
        this.root = root;
    }

    public void setListener(FileSearchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        search(root);
        if (listener != null) {
            listener.onSearchFinished();
        }
    }

    private void search(File dir) {
        // listFiles gives null for an unreadable folder or a non-folder, and such a folder is
        // silently skipped.
        File[] entries = dir != null ? dir.listFiles() : null;
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            // The interrupt flag is checked before every entry. The return unwinds each nested
            // level in turn, so the whole walk stops soon after an interrupt.
            if (isInterrupted()) {
                return;
            }
            if (entry.isDirectory()) {
                // Only folders whose names start with a dot are skipped; dot-named files are still
                // checked.
                if (!entry.getName().startsWith(".")) {
                    search(entry);
                }
            } else if (isWanted(entry) && listener != null) {
                listener.onFileFound(entry);
            }
        }
    }

    private boolean isWanted(File file) {
        // A name that maps to no FileType is never wanted, whatever types were asked for.
        FileType type = FileType.fromFileName(file.getName());
        if (type == null) {
            return false;
        }
        for (FileType wanted : types) {
            if (wanted == type) {
                return true;
            }
        }
        return false;
    }
}
