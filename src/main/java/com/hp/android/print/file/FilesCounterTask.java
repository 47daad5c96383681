/*
 * Scans the disk in the background, sorts the files found into each given FileType by its MIME
 * types, and reports the total number of scanned files to a listener on the UI thread.
 */
package com.hp.android.print.file;

import android.os.AsyncTask;

import com.hp.android.print.utils.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronous task to get amount of files per {@link FileType}
 * 
 */
public class FilesCounterTask extends AsyncTask<Void, Void, Integer> {

    private final OnFileTypeCountListener listener;
    private final List<FileType> fileTypes;

    public FilesCounterTask(final OnFileTypeCountListener listener, final List<FileType> fileTypes) {
        this.listener = listener;
        this.fileTypes = fileTypes;
    }

    @Override
    protected Integer doInBackground(final Void... params) {
        FileSystemTools.clearLocalFilesFromDisk();
        ArrayList<File> fileList = FileSystemTools.getFilesFromDisk();

        // Each type gains its matching files from the same scan list; nothing here empties a type
        // first, and the types are changed off the UI thread before the callback.
        for (FileType fileType : fileTypes) {
            List<MimeType> mimeType = fileType.getMimeTypes();
            final MimeTypeFileFilter fileFilter = new MimeTypeFileFilter(mimeType);
            List<File> mFileList = FileSystemTools.scanDiskContents(fileFilter, fileList);
            fileType.addAll(mFileList);
        }

        // The total is the size of the whole scanned list, not the sum of per-type matches.
        return fileList.size();
    }
    
    @Override
    protected void onPostExecute(Integer result) {
    	listener.onAllFilesCountingCompleted(result);
    }

    /**
     * Interface to listen to when all files was counted
     * 
     */
    public static interface OnFileTypeCountListener {

        void onAllFilesCountingCompleted(int allFiles);
    }
    
}
