package com.hp.android.print.file;

/**
 * Listener used for folder item updates.
 */
public interface FolderUpdateListener {
  /**
   * Callback called after {@link FileSource} loaded a folder item.
   * The passed folder is used to find the matching item in the UI and update it.
   * @param folder
   */
  public void onFolderUpdated(FileItem folder);
}
