/*
 * Binds folder entries to list rows, highlighting one selected position with a blue background and
 * white text. Each row also shows the folder's message count when it has one. The selection starts
 * at the index of the folder passed to the constructor. It changes through setSelectedFolder,
 * which redraws the list.
 */
package com.hp.android.print.email;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.email.gmail.FolderInfo;
import com.hp.eprint.utils.Util;

import java.util.List;

public class EmailFolderListAdapter extends ArrayAdapter<FolderInfo> {

	private List<FolderInfo> mFolders;
	private LayoutInflater mInflater;
	/**
	 * -1 means no row is highlighted; the constructor gets this value from indexOf when the
	 * selected folder is not in the list.
	 */
	private int mSelectedFolderPosition = -1;
	private Context mContext;

	public EmailFolderListAdapter(Context ctx, List<FolderInfo> folders, FolderInfo selectedFolder) {
		super(ctx, R.layout.email_folders_list_item_dialog, folders);

		mFolders = folders;
		mSelectedFolderPosition = folders.indexOf(selectedFolder);
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = ctx;
	}

	@Override
	public FolderInfo getItem(int position) {
		return mFolders.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused when the list passes in an existing view; the colors, name and counter
		// visibility are reset below, so a recycled row does not keep its old highlight.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.email_folders_list_item_dialog, parent, false);
		}
		
		FolderInfo folder = mFolders.get(position);

		TextView name = (TextView) convertView.findViewById(R.id.dialog_item_adapter_email_folder_name);
		TextView count = (TextView) convertView.findViewById(R.id.dialog_item_adapter_email_folder_count);
		// The highlight background is set on the row layout that holds the name label.
		LinearLayout line=(LinearLayout) name.getParent();

		final int defaultColor=mContext.getResources().getColor(R.color.eprint_gray2);
		final int disabledColor=mContext.getResources().getColor(R.color.unified_font_light_gray);
		final boolean checked = position == getSelectedPosition();
		
		line.setBackgroundResource(checked?R.color.unified_font_blue:android.R.color.transparent);
		name.setTextColor(checked?Color.WHITE:defaultColor);
		count.setTextColor(checked?Color.WHITE:disabledColor);
		
		// The folder name is shown in camel case, with words split on spaces.
		name.setText(Util.toCamelCase(folder.getFolderName(), " "));
		count.setVisibility(View.GONE);
		// A negative message count keeps the counter hidden; zero or more is shown as a number.
		if(folder.getMessageCount()>=0) {
			count.setText(String.valueOf(folder.getMessageCount()));
			count.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	private int getSelectedPosition() { 
		return mSelectedFolderPosition;
	}

	public void setSelectedFolder(int position) { 
		mSelectedFolderPosition = position;
		notifyDataSetChanged();
	}
}
