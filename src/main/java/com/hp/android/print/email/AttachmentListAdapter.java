package com.hp.android.print.email;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.email.gmail.AttachmentInfo;
import com.hp.android.print.utils.FileType;
import com.hp.eprint.utils.AndroidUtils;

import java.util.ArrayList;

/**
 * Adapter for an email's parts where position 0 is the message body and later positions are
 * attachments.
 */
public class AttachmentListAdapter extends BaseAdapter {

	/**
	 * The attachments to display.
	 */
	private ArrayList<AttachmentInfo> attachments;
	/**
	 * Inflater used to put the view in memory.
	 */
	private LayoutInflater inflater;

	/**
	 * Email provider of the listed attachments.
	 */
	private EmailProvider provider;

	public AttachmentListAdapter(Context ctx, ArrayList<AttachmentInfo> list, EmailProvider provider) {
		this.attachments = list;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.provider = provider;
	}

	/**
	 * Get the proper resource icon for the passed file type.
	 *
	 * @param type type of the file.
	 * @return the icon resource
	 */
	public static int getFileIconRes(FileType type) {
		// Null or unlisted file types fall back to the generic "others" icon.
		int resId = R.drawable.ic_attachmant_others_new;
		if (null != type) {
			switch (type) {
				case ALL_IMAGES:
				case JPEG:
				case PNG:
					resId = R.drawable.ic_attachmant_img_new;
					break;
				case DOC:
				case DOCX:
					resId = R.drawable.ic_attachmant_doc_new;
					break;
				case PDF:
					resId = R.drawable.ic_attachmant_pdf_new;
					break;
				case PPT:
				case PPTX:
					resId = R.drawable.ic_attachmant_ppt_new;
					break;
				case XLS:
				case XLSX:
					resId = R.drawable.ic_attachmant_xls_new;
					break;
			}
		}
		return resId;
	}

	/**
	 * See if the given position is the header position
	 * the header is part of the list and is the first object on the list.
	 *
	 * @param position position to be evaluated
	 * @return true when it is the header otherwise, false.
	 */
	private boolean isHeaderPosition(int position) {
		return position == 0;
	}

	public boolean isItemEnabled(int position) {
		// The body row is always enabled; attachment rows are enabled only when the provider
		// supports attachments.
		return isHeaderPosition(position) || provider.supportsAttachments();
	}

	@Override
	public int getCount() {
		return attachments.size();
	}

	@Override
	public Object getItem(int position) {
		return attachments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_email_attachment, parent, false);
		}
		ImageView attachmentImageView = (ImageView) convertView.findViewById(R.id.list_item_file_icon_img_thumb);
		ImageView arrowImageView = (ImageView) convertView.findViewById(R.id.list_item_arrow);

		TextView titleView = (TextView) convertView.findViewById(R.id.list_item_file_icon_lbl_title);
		TextView summaryView = (TextView) convertView.findViewById(R.id.list_item_file_icon_lbl_summary);

		titleView.setEnabled(isItemEnabled(position));
		summaryView.setEnabled(isItemEnabled(position));


		// Disabled rows are drawn at an alpha of 100 out of 255, about 39% opacity, to look greyed
		// out.
		int alpha = isItemEnabled(position) ? 255 : 100;
		AndroidUtils.setImageOpacity(attachmentImageView, alpha);
		AndroidUtils.setImageOpacity(arrowImageView, alpha);


		AttachmentInfo currentAttachment = (AttachmentInfo) getItem(position);

		titleView.setText(currentAttachment.getFileName());

		// The summary is shown only when the size text is non-empty, but it is never hidden again,
		// so a recycled row may keep a previous visibility.
		if (!currentAttachment.getSizeText().isEmpty()) {
			summaryView.setVisibility(View.VISIBLE);
			summaryView.setText(currentAttachment.getSizeText());
		}

		if (this.isHeaderPosition(position)) {
			// The body row uses the provider's body icon instead of an icon based on the file
			// name.
			attachmentImageView.setImageResource(provider.getBodyIconRes());
		} else {

			// Attachment icons are chosen from the file name's type, using the same mapping as
			// getFileIconRes.
			FileType typeFile = FileType.fromFileName(currentAttachment.getFileName());
			attachmentImageView.setImageResource(getFileIconRes(typeFile));
		}

		return convertView;
	}
}
