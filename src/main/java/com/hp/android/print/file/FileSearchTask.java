/*
 * Runs a file search on a background thread. It clears the cached disk list so storage is scanned
 * again, and keeps the files that pass a SearchFileFilter built from the accepted types and the
 * first parameter. The matches are sorted newest first and wrapped as FileInfo, then the list is
 * handed to the callback on the UI thread.
 */
package com.hp.android.print.file;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSearchTask extends AsyncTask<String, Void, List<FileInfo>> {

    private final FileSearchCallback callback;

    public FileSearchTask(FileSearchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<FileInfo> doInBackground(String... params) {
        String inputText = params[0];
        List<FileInfo> listOfFiles;
        // With the cache cleared, getFilesFromDisk rescans storage, so files added since the last
        // scan are found.
        FileSystemTools.clearLocalFilesFromDisk();
        SearchFileFilter fileFilter = new SearchFileFilter(FileSystemTools.ACCEPTABLE_FILE_TYPES, inputText);
        ArrayList<File> filesFound = FileSystemTools.scanDiskContents(fileFilter, FileSystemTools.getFilesFromDisk());
        // scanDiskContents returns null only for a null input list; an empty list is sent instead,
        // so the callback never receives null.
        if (filesFound == null) {
            listOfFiles = Collections.emptyList();
        } else {
            Collections.sort(filesFound, new FileLastModifiedFileComparator());
            listOfFiles = new ArrayList<FileInfo>(filesFound.size());
            FileInfo fileInfo;
            for (File file : filesFound) {
                fileInfo = new FileInfo(file);
                listOfFiles.add(fileInfo);
            }
        }
        return listOfFiles;
    }

    private class FileLastModifiedFileComparator implements Comparator<File> {

        @Override
        public int compare(File lhs, File rhs) {
            // A larger lastModified sorts first. For example, 2000 against 1000 returns -1, so the
            // newer file comes before the older one.
            return lhs.lastModified() == rhs.lastModified() ? 0 : lhs.lastModified() > rhs.lastModified() ? -1 : 1;
        }
    }

    @Override
    protected void onPostExecute(List<FileInfo> result) {
        callback.onFilesFound(result);
    }

    interface FileSearchCallback {
        void onFilesFound(List<FileInfo> foundedFiles);
    }

    /**
     * True from the start of execution until onPostExecute has finished; false before the task
     * starts and after it ends.
     */
    public boolean isRunning() {
        return this.getStatus() == Status.RUNNING;
    }
}
