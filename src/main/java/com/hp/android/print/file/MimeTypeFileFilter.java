/*
 * Accepts visible folders and visible files whose extension belongs to any of the given MIME
 * types.
 */
package com.hp.android.print.file;

import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.MimeType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

class MimeTypeFileFilter implements FileFilter {

	private List<MimeType> mimeTypes;

	public MimeTypeFileFilter(List<MimeType> mimeTypes) {
		// Keeps the caller's list itself, while the array constructor copies the entries into a
		// new list.
		this.mimeTypes = mimeTypes;
	}

	public MimeTypeFileFilter(final MimeType[] acceptableFileTypes) {
		mimeTypes = new ArrayList<MimeType>(acceptableFileTypes.length);
		for (final MimeType mimeType : acceptableFileTypes) {
			mimeTypes.add(mimeType);
		}
	}

	@Override
	public boolean accept(final File file) {
		return (file.isHidden() == false && file.isDirectory())
				|| (file.isFile() && isAcceptableMimeType(file));
	}

	/**
	 * Hidden files reach here through accept's isFile branch and are rejected at this check; with
	 * no MIME types, no file matches.
	 */
	private boolean isAcceptableMimeType(final File file) {
		boolean accept = false;

		final String extension = FileUtils.extractFileExtension(file.getName());

		if (file.isHidden()) {
			return accept;
		}

		for (final MimeType mimeType : mimeTypes) {
			if (mimeType.containsExtension(extension)) {
				accept = true;
				break;
			}
		}

		return accept;
	}
}
