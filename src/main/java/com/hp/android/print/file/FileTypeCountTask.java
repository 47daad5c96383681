/*
 * Scans the disk on a background thread for files matching each FolderItem group's types, and
 * stores each non-empty result on its group. The summed file count is then reported to a
 * CountCallback from onPostExecute through deliverResult. A group with no matches keeps whatever
 * files it held before.
 */
package com.hp.android.print.file;

import android.os.AsyncTask;

import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;

import java.util.List;

public class FileTypeCountTask extends AsyncTask<Void, Void, Integer> {
  private static final String LOG_TAG = FileTypeCountTask.class.getName();

  private final List<FolderItem> fileTypeGroups;
  private final CountCallback callback;

  public FileTypeCountTask(CountCallback callback, List<FolderItem> groups) {
    this.callback = callback;
    fileTypeGroups = groups;
  }

  protected Integer countFileTypes(Void... param) {
    Integer count = 0;
    Logger.info(LOG_TAG, "Counting file types: " + fileTypeGroups);
    for (FolderItem group : fileTypeGroups) {
      List<FileType> fileTypes = group.getFileTypes();
      // Each group triggers its own getFilesFromDisk scan, so the work grows with the number of
      // groups.
      List files = FileSystemTools.scanDiskContents(new FileTypeFilter(fileTypes), FileSystemTools.getFilesFromDisk());
      if (files.size() > 0) {
        Logger.info(LOG_TAG, "Counting for type: " + group + ":" + files.size());
        group.setFiles(files);
        count += files.size();
      }
    }
    Logger.info(LOG_TAG, "Counting file result: " + count);
    return count;

  }

  protected void deliverResult(Integer result) {
    callback.onCounted(result);
  }

  public interface CountCallback {
    void onCounted(int count);
  }

  @Override
  protected void onPostExecute(Integer result) {
    deliverResult(result);
  }

  @Override
  protected Integer doInBackground(Void... params) {
    return countFileTypes(params);
  }

}
