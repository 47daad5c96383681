/*
 * Feeds an email's printable items to a list, one row per entry with a file-type icon, a title and
 * an optional size. Row ids are simply the positions. The entry at position 0 is treated as the
 * email body rather than as an attachment, and it gets the email icon.
 */
package com.hp.android.print.email;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.email.connection.EmailPrintables;
import com.hp.android.print.file.FileSystemTools;

import java.util.ArrayList;

public class EmailPrintablesAdapter extends BaseAdapter {

	private ArrayList<EmailPrintables> mAttachments;
	private LayoutInflater mInflater;
	/**
	 * Row layout inflated for each new row, also exposed through getItemLayout.
	 */
	private int itemLayout = R.layout.item_email_attachment;

	public EmailPrintablesAdapter(Context ctx, ArrayList<EmailPrintables> attachments) {
		mAttachments = attachments;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getItemLayout() {
		return itemLayout;
	}

	@Override
	public int getCount() {
		return mAttachments.size();
	}

	@Override
	public Object getItem(int position) {
		return mAttachments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(itemLayout, parent, false);
		}

		ImageView ivIcone = (ImageView) convertView.findViewById(R.id.list_item_file_icon_img_thumb);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.list_item_file_icon_lbl_title);
		TextView tvSize = (TextView) convertView.findViewById(R.id.list_item_file_icon_lbl_summary);

		EmailPrintables attach = (EmailPrintables) getItem(position);
		tvTitle.setText(attach.getName());
		
		// The size text is set and made visible only when a formatted size is present.
		if (!attach.getSizeFormated().isEmpty()) {
			tvSize.setVisibility(View.VISIBLE);
			tvSize.setText(attach.getSizeFormated());
		}

		// The first item is the email body itself
		if (position == 0) {
			// Position 0 takes the email icon; every other entry gets an icon that FileSystemTools
			// chooses from its file name.
			ivIcone.setImageResource(FileSystemTools.getFileIcon(FileSystemTools.FileType.EMAIL));
		} else {
			ivIcone.setImageResource(FileSystemTools.getFileIcon(attach.getName()));
		}

		return convertView;
	}
}
