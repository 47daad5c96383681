package com.hp.android.print.file;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads cached document files off the UI thread and hands them, newest first, to the listener on
 * the UI thread.
 */
public class FileListTask extends AsyncTask {
    private final ResultListener listener;

    public FileListTask(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first filter argument is used. Calling with no arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    protected List<FileItem> loadFiles(String... filterTypes) {

        // load the files off the UI thread.
        String filterType = filterTypes[0];
        NameFileFilter filter = new NameFileFilter(FileUtils.DOCUMENT_TYPES, filterType);
        // findCachedFiles always returns a list, so the null branch below is defensive.
        ArrayList<File> files = FileUtils.findCachedFiles(filter);
        final List<FileItem> results;

        if (files == null) {
            results = Collections.emptyList();
        } else {
            // Sorting happens on File timestamps before wrapping, so each file's date is read from
            // disk again during the sort.
            Collections.sort(files, new LastModifiedComparator());

            results = new ArrayList<>(files.size());
            for (File f : files) {
                results.add(new FileItem(f));
            }
        }

        return results;
    }

    /**
     * Delivers the loaded results
     * 
     * @param results the loaded files
     */
    protected void deliverResult(List<FileItem> results) {
        listener.onFilesLoaded(results);
    }

    /**
     * @return true if the task is currently running
     */
    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // execute() must be given String arguments; the array itself may be typed as Object[].
        return loadFiles(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((List<FileItem>) result);
    }

    interface ResultListener{
        void onFilesLoaded(List<FileItem> data);
    }

    private class LastModifiedComparator implements Comparator {
        /**
         * This ensures that files are sorted in descending order of last
         * modified date.
         * 
         * @param o1 one {@code File}
         * @param o2 the other {@code File}
         * @return 0 if both were modified at the same time, -1 if o1 was
         * modified later than o2, or 1 otherwise.
         */
        public int compareLastModified(File o1, File o2) {
            // Descending order: a later lastModified sorts first, and equal timestamps compare as
            // 0.
            if (o1.lastModified() == o2.lastModified()) {
                return 0;
            } else {
                return (o1.lastModified() > o2.lastModified()) ? -1 : 1;
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareLastModified((File) lhs, (File) rhs);
        }
    }
}
