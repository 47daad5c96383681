package com.hp.android.print.file;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Abstract source of files
 */
public interface FileSource<T extends FileItem> {
	boolean isRecursive();

	boolean isEditable();

	void refresh();

	/**
	 * Return child elements by parent
	 *
	 * @param folderItem parent
	 * @param callback   callback
	 */
	void loadChildren(T folderItem, FileOperationCallback<List<T>> callback);

	/**
	 * Open a file item
	 *
	 * @param file     file item to open
	 * @param listener open operation listener
	 */
	void open(T file, FolderUpdateListener listener);

	FileItemAdapter<T> createLoader(Context context, List<T> data);

	String getTitle();

	/**
	 * Decides whether an item belongs in this source's listing.
	 */
	boolean accept(T item);

	/**
	 * Prepares file for printing
	 *
	 * @param item     file to be loaded
	 * @param callback callback receiving the extracted file
	 */
	void resolveFile(T item, FileOperationCallback<File> callback);

	/** Whether the files live on a server, so that the list can be refreshed from it. */
	boolean isRemote();

	boolean requiresInternet();

	/** Stops a download under way. */
	void cancel();
}
