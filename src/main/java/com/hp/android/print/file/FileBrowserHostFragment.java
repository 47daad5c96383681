/*
 * Adds nothing to the tablet container except a tag equal to the file browser fragment's tag.
 */
package com.hp.android.print.file;

/**
 * The files section of the tablet main screen: the tablet file browser container, under the tag
 * the main menu marks as the files tab.
 */
public class FileBrowserHostFragment extends FileBrowserTabletContainer {

    public static final String TAG = FileBrowserFragment.TAG;
}
