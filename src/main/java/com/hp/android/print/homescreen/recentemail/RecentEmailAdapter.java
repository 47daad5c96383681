/*
 * Binds recent emails and per-account error rows into list views. Each email's attachment count is
 * its view type, so a holder created for that type already contains exactly that many attachment
 * rows. Binding fills the sender, provider icon, date, and one icon and name per attachment, and
 * dims attachments when the provider doesn't support them. Attachment taps go to the listener
 * stored through setClickListener.
 */
package com.hp.android.print.homescreen.recentemail;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.email.EmailProvider;
import com.hp.android.print.email.gmail.AttachmentInfo;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.file.FileUtils;
import com.hp.android.print.file.FileUtils.FileCategory;
import com.hp.android.print.homescreen.recent.EntityViewHolder;
import com.hp.android.print.homescreen.recent.ErrorEntity;
import com.hp.android.print.homescreen.recent.ErrorViewHolder;
import com.hp.android.print.homescreen.recent.RemoteEntityAdapter;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.AndroidUtils;

import java.util.Calendar;
import java.util.Date;

public class RecentEmailAdapter extends RemoteEntityAdapter<EmailItem, MailAccount> {

    private static final String TAG = RecentEmailAdapter.class.getName();

    private AttachmentClickListener listener;

    /**
     * Returns the icon resource for the file to print.
     */
    private int getFileIconForPrinting(String filePath) {
        Logger.info(TAG, "::getFileIconForPrinting: " + filePath);
        // The category picks a drawable: PDF, DOC, PPT, XLS and IMAGE each have their own. Any
        // other result from FileUtils falls back to the generic attachment icon.
        FileCategory category = FileUtils.getFileType(filePath);
        int resid = R.drawable.ic_attachmant_others_new;
        if (category == FileCategory.PDF) {
            resid = R.drawable.ic_attachmant_pdf_new;
        } else if (category == FileCategory.DOC) {
            resid = R.drawable.ic_attachmant_doc_new;
        } else if (category == FileCategory.PPT) {
            resid = R.drawable.ic_attachmant_ppt_new;
        } else if (category == FileCategory.XLS) {
            resid = R.drawable.ic_attachmant_xls_new;
        } else if (category == FileCategory.IMAGE) {
            resid = R.drawable.ic_attachmant_img_new;
        }
        return resid;
    }

    private String formatDate(Date date) {
        // Elapsed time since sending, with a date in the future clamped to zero. Example: an email
        // sent 3 hours ago gives 10,800,000 ms, below DAY_IN_MILLIS (86,400,000), so a duration
        // string is shown. One sent 2 days ago is shown in the locale's short date format.
        long inMiliSeconds = Calendar.getInstance().getTimeInMillis() - date.getTime();
        inMiliSeconds = inMiliSeconds < 0 ? 0 : inMiliSeconds;
        Context context = EprintApplication.getAppContext();
        return inMiliSeconds < DateUtils.DAY_IN_MILLIS ? AndroidUtils
                .formatDuration(inMiliSeconds) : DateFormat.getDateFormat(context).format(date);
    }

    private int getAttachmentCount(int position) {
        return items.get(position).getAttachments().size();
    }

    public void setClickListener(AttachmentClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bindErrorViewHolder(ErrorViewHolder holder, ErrorEntity<MailAccount> entity) {
        Context ctx = holder.errorMessage.getContext();
        EmailProvider provider = entity.getValue().getProvider();
        String message = ctx.getString(R.string.cCloudDatasourceError);
        holder.errorMessage.setText(message);
        holder.cloudIcon.setImageResource(provider.getThumbIconRes());
    }

    @Override
    protected int getEntityType(int position) {
        // The view type is the attachment count. An email with 2 attachments gets type 2 and is
        // bound only to holders built with 2 attachment rows, which keeps attachmentHolders.get(i)
        // in range in bindItemViewHolder.
        return getAttachmentCount(position);
    }

    @Override
    protected EntityViewHolder<EmailItem> createItemViewHolder(ViewGroup parent, int attCount) {
        Context context = parent.getContext();
        LayoutInflater service = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = service.inflate(R.layout.recent_email_item, parent, false);
        return new EmailItemViewHolder(view, attCount);
    }

    @Override
    protected void bindItemViewHolder(EntityViewHolder<EmailItem> holder, int position) {
        EmailItemViewHolder mailHolder = (EmailItemViewHolder) holder;
        bindEntityViewHolder(mailHolder, position);
        EmailItem item = items.get(position);
        mailHolder.sender.setText(item.getSender());
        EmailProvider provider = item.getAccount();
        mailHolder.icon.setImageResource(provider.getBodyIconRes());
        mailHolder.date.setText(formatDate(item.getDate()));
        // The listener is set again on every bind. The click handlers look up the bound entity
        // when they fire, so a reused holder never reports an old email.
        mailHolder.setClickListener(listener);
        if (!item.getAttachments().isEmpty()) {
            for (int i = 0; i < item.getAttachments().size(); i++) {
                AttachmentInfo info = item.getAttachments().get(i);
                AttachmentHolder att = mailHolder.attachmentHolders.get(i);
                att.icon.setImageResource(getFileIconForPrinting(info.getFileName()));
                att.name.setText(info.getFileName());

                // Both branches set the enabled state explicitly because holders are recycled. A
                // row dimmed for one account must be enabled again when it is reused for an
                // account that supports attachments.
                if (!item.getAccount().supportsAttachments()) {
                    att.icon.setEnabled(false);
                    att.name.setEnabled(false);
                } else {
                    att.icon.setEnabled(true);
                    att.name.setEnabled(true);
                }
            }
        }
    }

}
