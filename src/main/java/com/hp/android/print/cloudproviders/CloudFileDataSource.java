/*
 * Base for remote file sources. Subclasses supply the three fetch operations, and the public entry
 * points wrap them so that any Throwable thrown while calling them is logged and reported as
 * DATASOURCE_ERROR on the same callback. Folder listing and file download first check
 * InternetController and, when offline, report NO_INTERNET_CONNECTION without calling the
 * subclass. Loading recent files skips that check. The account is set from outside through
 * setProvider, and the context is only captured when createLoader builds the list adapter.
 */
package com.hp.android.print.cloudproviders;

import android.content.Context;

import com.hp.android.print.file.FileErrorType;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileItemAdapter;
import com.hp.android.print.file.FileOperationCallback;
import com.hp.android.print.file.FileSource;
import com.hp.android.print.file.FileExtension;
import com.hp.android.print.gallery.GalleryImageUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.InternetController;

import java.io.File;
import java.util.List;

public abstract class CloudFileDataSource implements FileSource<FileItem> {

	private static final String TAG = CloudFileDataSource.class.getSimpleName();
	protected CloudAccount provider;
	protected Context context;

	/**
	 * Implementations report results or errors through the callback. Only exceptions thrown before
	 * they return are caught by the wrappers below.
	 */
	abstract protected void fetchFolderContents(FileItem fileItem,final FileOperationCallback<List<FileItem>> callback);

	abstract protected void fetchRecentFiles(
			final FileOperationCallback<List<FileItem>> callback);

	abstract protected void fetchFile(FileItem item,
			final FileOperationCallback<File> callback);

	/**
	 * Folders always pass. A file passes if FileExtension supports it or GalleryImageUtils reports
	 * it as JPEG or PNG.
	 */
	public static boolean isFileSupported(FileItem item) {
		return !item.isFile() || FileExtension.isSupportedFile(item) || GalleryImageUtils.isJpegOrPng(item);
	}

	public CloudAccount getProvider() {
		return provider;
	}

	@Override
	public FileItemAdapter<FileItem> createLoader(Context context,
			List<FileItem> items) {
		// This is the only place context is assigned, so it stays null until a loader has been
		// created.
		this.context = context;
		return new CloudFileListAdapter(context, items);
	}

	public void setProvider(CloudAccount provider) {
		this.provider = provider;
	}

	public void loadRecentFiles(
			FileOperationCallback<List<FileItem>> callback) {
		// Unlike loadChildren and resolveFile, this has no internet check, so an offline attempt
		// reaches the subclass.
		try {
			fetchRecentFiles(callback);
		} catch (Throwable e) {
			Logger.verbose(TAG, "Error getting recent files", e);
			callback.onError(FileErrorType.DATASOURCE_ERROR);
		}
	}

	@Override
	public void loadChildren(FileItem fileItem,
			final FileOperationCallback<List<FileItem>> callback) {
		// When offline, the callback gets NO_INTERNET_CONNECTION and fetchFolderContents is never
		// called.
		if (InternetController.getInstance().hasInternet()) {
			try {
				fetchFolderContents(fileItem, callback);
			} catch (Throwable e) {
				Logger.verbose(TAG, "Error getting recent files", e);
				callback.onError(FileErrorType.DATASOURCE_ERROR);
			}
		} else {
			callback.onError(FileErrorType.NO_INTERNET_CONNECTION);
		}
	}

	@Override
	public boolean accept(FileItem item) {
		return isFileSupported(item);
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public void resolveFile(FileItem item,
			final FileOperationCallback<File> callback) {
		// Same guard as loadChildren: no download is attempted without a connection.
		if (InternetController.getInstance().hasInternet()) {
			try {
				fetchFile(item, callback);
			} catch (Throwable e) {
				Logger.verbose(TAG, "Error getting recent files", e);
				callback.onError(FileErrorType.DATASOURCE_ERROR);
			}
		} else {
			callback.onError(FileErrorType.NO_INTERNET_CONNECTION);
		}
	}

	@Override
	public boolean requiresInternet() {
		return true;
	}

	/**
	 * A cloud folder lists only its own children and can't be edited here.
	 */
	@Override
	public boolean isRecursive() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	/**
	 * Every listing is fetched from the server, so there is no local state to refresh.
	 */
	@Override
	public void refresh() {
	}

}
