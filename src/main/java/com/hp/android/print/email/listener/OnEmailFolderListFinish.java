package com.hp.android.print.email.listener;

import com.hp.android.print.email.gmail.FolderInfo;

import java.util.ArrayList;

/**
 * Call back that receives the Folder List information from a loading folder operation
 */
public interface OnEmailFolderListFinish
{

    /**
     * Called once the folder list has loaded.
     */
    void onListFolderLoadFinish(ArrayList<FolderInfo> folders);

    /**
     * Called instead of onListFolderLoadFinish when loading fails.
     */
    void onFolderLoadError(Exception e);
}
