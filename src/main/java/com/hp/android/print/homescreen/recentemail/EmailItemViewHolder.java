/*
 * Holds the views of one recent-email row and builds a fixed number of attachment rows inside it.
 * Clicks on those rows are routed to an attachment listener, together with whichever email is
 * bound to the holder at the moment of the click.
 */
package com.hp.android.print.homescreen.recentemail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.homescreen.recent.EntityViewHolder;

import java.util.ArrayList;
import java.util.List;

public class EmailItemViewHolder extends EntityViewHolder<EmailItem> {
    public ImageView icon;

    public TextView sender;

    public TextView date;

    public LinearLayout attachmentsContainer;

    public List<AttachmentHolder> attachmentHolders;

    /**
     * count is the number of attachment rows inflated into the container, and it never changes
     * afterwards. The holder therefore fits only emails with exactly that many attachments, which
     * the adapter arranges by using the attachment count as the view type.
     */
    public EmailItemViewHolder(View view, int count) {
        super(view);
        icon = (ImageView) view.findViewById(R.id.body_icon);
        sender = (TextView) view.findViewById(R.id.email_sender);
        date = (TextView) view.findViewById(R.id.email_date);
        attachmentsContainer = (LinearLayout) view.findViewById(R.id.email_item);

        attachmentHolders = new ArrayList<AttachmentHolder>();
        LayoutInflater service = (LayoutInflater) view.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < count; i++) {
            // Inflating with attachToRoot false returns the row itself, with layout params from
            // the container, so it can be added explicitly and wrapped in its own
            // AttachmentHolder.
            View att = service.inflate(R.layout.recent_email_attachment, attachmentsContainer,
                    false);
            attachmentsContainer.addView(att);

            attachmentHolders.add(new AttachmentHolder(att));
        }
    }

    public void setClickListener(final AttachmentClickListener listener) {
        for (int i = 0; i < attachmentHolders.size(); i++) {
            final int index = i;
            attachmentHolders.get(i).area.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getEntity() is read when the click happens, so a recycled holder reports the
                    // email currently bound to it. index picks the attachment at the same position
                    // in that email's list.
                    listener.onAttachmentClicked(getEntity().getAttachments().get(index),
                            getEntity());
                }
            });
        }
    }
}
