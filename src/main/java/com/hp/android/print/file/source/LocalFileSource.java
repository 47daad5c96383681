/*
 * Lists local files and hands them to the shared file browser interface as FileItems. It has two
 * modes. With no filter it lists one folder's contents. With a filter it scans the disk for
 * matching files, and the typed subclasses use this mode. Listing runs off the main thread in
 * loadChildren, and the result comes back through the callback. getRecentFiles lists synchronously
 * and keeps the newest entries outside the app's own directories.
 */
package com.hp.android.print.file.source;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileItemAdapter;
import com.hp.android.print.file.FileOperationCallback;
import com.hp.android.print.file.FileSource;
import com.hp.android.print.file.FileExtension;
import com.hp.android.print.file.FileSystemTools;
import com.hp.android.print.file.CloudFileAdapter;
import com.hp.android.print.file.FolderUpdateListener;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;

public class LocalFileSource implements FileSource<FileItem> {
    private final FileFilter filter;
    /**
     * Captured once when the object is built. getTitle uses it to read the display string.
     */
    private final Context context = EprintApplication.getAppContext();

    public LocalFileSource() {
        filter = null;
    }

    public LocalFileSource(FileFilter filter) {
        this.filter = filter;
    }

    /**
     * The filter decides the mode. With no filter, only the given folder is scanned, and a null
     * item passes a null directory to the scanner. With a filter, the item is ignored and the
     * whole disk is searched.
     */
    @NonNull
    private List<FileItem> listFiles(FileItem item) {
        File currentDir = null;
        if (item != null) {
            currentDir = item.getFile();
        }

        List<File> files = filter == null ? FileSystemTools.scanDirContents(currentDir)
                : FileSystemTools.scanDiskContents(filter, FileSystemTools.getFilesFromDisk());
        List<FileItem> children = new ArrayList<FileItem>();
        for (File file : files) {
            children.add(new FileItem(file));
        }

        return children;
    }

    @Override
    public FileItemAdapter<FileItem> createLoader(Context context, List<FileItem> files) {
        return new CloudFileAdapter(context, files);
    }


    /**
     * Every call starts a new AsyncTask on a new cached thread pool. The listing runs in the
     * background, and AsyncTask delivers the result to the callback on the main thread. No error
     * path is reported to the callback.
     */
    @Override
    public void loadChildren(final FileItem item, final FileOperationCallback<List<FileItem>> filesCallback) {
        new AsyncTask<Void, Void, List<FileItem>>() {
            @Override
            protected List<FileItem> doInBackground(Void... voids) {
                return listFiles(item);
            }

            @Override
            protected void onPostExecute(List<FileItem> fileItems) {
                filesCallback.onSuccess(fileItems);
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public void refresh() {
    }

    /**
     * Local folders need no fetch, so the listener gets the same item straight away.
     */
    @Override
    public void open(FileItem item, FolderUpdateListener listener) {
        listener.onFolderUpdated(item);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Folders always pass so that the user can browse into them. Files pass only when their
     * extension is supported.
     */
    @Override
    public boolean accept(FileItem item) {
        return !item.isFile() || FileExtension.isSupportedFile(item);
    }

    /**
     * The file is already on the device, so the callback completes at once on the calling thread.
     */
    @Override
    public void resolveFile(FileItem item, FileOperationCallback<File> fileCallback) {
        fileCallback.onSuccess(item.getFile());
    }

    @Override
    public boolean isRecursive() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean requiresInternet() {
        return false;
    }

    @Override
    public void cancel() {
    }

    /**
     * Runs on the calling thread. Keeps at most 15 files, most recent first.
     */
    public List<FileItem> getRecentFiles() {
        List<FileItem> fileItems = listFiles(null);
        Collections.sort(fileItems, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem f1, FileItem f2) {
                // The arguments are swapped, which reverses compareByModified's order so that the
                // most recently modified files come first.
                return FileItem.compareByModified(f2, f1);
            }
        });

        List<FileItem> results = new ArrayList<FileItem>();
        String packageName = EprintApplication.getAppContext().getPackageName();

        for (FileItem fileItem : fileItems) {
            // do not show files from internal app directories
            if (!fileItem.getFile().getPath().contains(packageName)) {
                results.add(fileItem);
            }

            // The check runs after each add, so the loop stops once exactly 15 files are kept. For
            // example, given 20 sorted files where 3 of the first 18 lie under the package path,
            // the first 15 of the remaining ones are returned.
            if (results.size() == 15) {
                break;
            }
        }

        return results;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.cLocal);
    }
}
