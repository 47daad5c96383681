/*
 * Binds cloud FileItems into the shared FileItemAdapter rows. The base class fills the common
 * views, then this class hides the size line when there is no size, shows the progress bar for
 * checked folders, and fills the icon slot with either a Picasso-loaded thumbnail or the item's
 * type icon. The row's switcher chooses the visible child: 2 while a thumbnail loads, 1 once it
 * has loaded, and 0 for the plain icon. A row is enabled only when online, for a folder or a file
 * with a known type that is neither checked nor empty.
 */
package com.hp.android.print.cloudproviders;

import android.content.Context;
import android.view.View;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileItemAdapter;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.eprint.utils.InternetController;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CloudFileListAdapter extends FileItemAdapter<FileItem> {

	public CloudFileListAdapter(Context context, List<FileItem> items) {
		super(context, items);
	}

	/**
	 * Loads from getPreviewPath into thumbnailView. On failure it switches back to the icon child
	 * and shows the generic image icon, matching the error drawable.
	 */
	private void loadThumbnail(final FileItemAdapter<FileItem>.FileViewHolder holder, FileItem fileItem) {
		holder.switcher.setDisplayedChild(2);
		Picasso.with(
				EprintApplication.getAppContext()).load(fileItem.getPreviewPath())
				.error(R.drawable.ic_menu_files_img)
				.into(holder.thumbnailView, new Callback() {

					@Override
					public void onSuccess() {
						holder.switcher.setDisplayedChild(1);
					}

					@Override
					public void onError() {
						holder.switcher.setDisplayedChild(0);
						holder.iconView.setImageResource(R.drawable.ic_menu_files_img);
					}

				});

	}

	@Override
	protected String getItemSubtitle(FileItem item) {
		// Returns null for folders and for files whose size is not above 0. bindViewHolder hides
		// the summary view on null.
		String toReturn = null;
		if (item.isFile()){
			if (item.getSizeBytes() > 0) toReturn = item.getSizeText();
		}
		return toReturn;
	}

	@Override
	protected void bindViewHolder(FileItemAdapter<FileItem>.FileViewHolder holder, FileItem fileItem) {

		super.bindViewHolder(holder, fileItem);

		Logger.info("fillViewHolder", "Item: " + fileItem.getName() + " is file " + fileItem.isFile());

		// set subtitle text or hide it
		if (getItemSubtitle(fileItem) == null) {
			holder.summaryView.setVisibility(View.GONE);
		} else {
			holder.summaryView.setVisibility(View.VISIBLE);
		}

		// display correct check icon
		if (!fileItem.isFile()) {
			// Only a checked folder shows the progress bar; files always hide it.
			if (fileItem.isChecked()) {
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.progressBar.setVisibility(View.GONE);
			}
		} else {
			holder.progressBar.setVisibility(View.GONE);
		}

	}

	@Override
	protected void bindExtras(final FileItemAdapter<FileItem>.FileViewHolder holder, FileItem fileItem) {

		// Resets to the icon child and cancels any Picasso request still aimed at this recycled
		// thumbnailView, so a late result for the previous item cannot land in this row.
		holder.switcher.setDisplayedChild(0);
		Picasso.with(
				EprintApplication.getAppContext()).cancelRequest(holder.thumbnailView);

		// Thumbnails load only for files that have one and only when not on a mobile connection;
		// otherwise the type icon is used.
		if (fileItem.isFile() && fileItem.hasThumbnail() && !NetworkConnectivity.isMobileConnected(getContext())) {
			// On a mobile connection even files with thumbnails get the type icon, with no request
			// made.
			loadThumbnail(holder, fileItem);
		} else {
			holder.iconView.setImageResource(fileItem.getIconResource());
		}

	}

	@Override
	public boolean isEnabled(int position) {
		FileItem item = this.items.get(position);
		//Directories are always enabled or files of supported types
		boolean isEnabled = !item.isFile() || item.getFileType()!=null;

		//Only if file is enabled, check if connectivity is OK and it hasn't been checked already
		if (isEnabled){
			// Example: a file with a known type while online, unchecked and not empty is enabled.
			// Losing the connection, or the item becoming checked, disables it. A file with a null
			// type stays disabled whatever the connectivity.
			isEnabled = InternetController.getInstance().hasInternet() && !item.isChecked() && !item.isEmpty();
		}

		return isEnabled;
	}

}
