/*
 * Backs a list view of email messages by keeping a full list and a visible subset, and the view
 * only ever reads the subset. Messages arrive through addMessage, which always shows them,
 * addMessageFiltered, which shows them only if they pass the current filter, or replaceMessages.
 * The EmailFilter built here reads the full list and hands back the matches as the new visible
 * list. Count, item lookup and row rendering all index the visible list, so a position means a
 * place in that subset.
 */
package com.hp.android.print.email;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.eprint.views.CustomLinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EmailAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private LayoutInflater inflater;
    private EmailFilter filter = null;
    /**
     * Every known message, which is what filtering scans; visibleMessages is the subset shown and
     * indexed by position.
     */
    private final List<EmailMessage> allMessages = new ArrayList<EmailMessage>();
    private final List<EmailMessage> visibleMessages = new ArrayList<EmailMessage>();
    /**
     * Row position drawn as selected; -1 matches no row because positions start at 0.
     */
    private Integer selectedPosition = -1;

    EmailAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The filter keeps this adapter so it can read the full list and write back the visible
        // list.
        filter = new EmailFilter(this);
    }

    int getAllCount() {
        return allMessages.size();
    }

    /**
     * Refreshes so getView redraws both the previously selected row and the new one.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Adds to both lists whatever the current filter is, so the message shows even if it would not
     * match; addMessageFiltered applies the filter instead.
     */
    void addMessage(EmailMessage message) {
        allMessages.add(message);
        visibleMessages.add(message);
        notifyDataSetChanged();
    }

    void setFilterType(EmailFilter.FilterType type) {
        filter.setType(type);
    }

    /**
     * Replaces only the full list; the visible list keeps its old contents until filtering or
     * setVisibleMessages changes it. A null list leaves the full list empty.
     */
    public void setMessages(List<EmailMessage> list) {
        allMessages.clear();
        if (list != null) {
            allMessages.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan comparing message keys with equals, returning the first match or null; the
     * argument's key must be non-null or the comparison throws.
     */
    EmailMessage findMatchingMessage(EmailMessage message) {
        EmailMessage result = null;
        Iterator<EmailMessage> iterator = allMessages.iterator();
        while (iterator.hasNext()) {
            EmailMessage emailMessage = iterator.next();
            if (message.getMessageKey().equals(emailMessage.getMessageKey())) {
                result = emailMessage;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the backing list itself rather than a copy.
     */
    List<EmailMessage> getAllMessages() {
        return allMessages;
    }

    /**
     * Gives both lists the same contents; the visible list is set first so the single notification
     * from setMessages covers both.
     */
    void replaceMessages(List<EmailMessage> list) {
        setVisibleMessages(list);
        setMessages(list);
    }

    /**
     * The full list always gets the message, but the visible list gets it only when the filter's
     * stored type and query match; with an empty query every message passes.
     */
    void addMessageFiltered(EmailMessage message) {
        allMessages.add(message);
        EmailMessage filteredMsg = EmailFilter.filterMessage(message, filter.getType(), filter.getQuery());
        if (filteredMsg != null) {
            visibleMessages.add(message);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify; publishResults and replaceMessages trigger the refresh afterwards.
     */
    void setVisibleMessages(List<EmailMessage> list) {
        visibleMessages.clear();
        if (list != null) {
            visibleMessages.addAll(list);
        }
    }

    @Override
    public int getCount() {
        return visibleMessages.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return visibleMessages.get(position);
    }

    /**
     * The position doubles as the id, so ids shift whenever the visible list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Reuses a recycled row when one is given, otherwise inflates without a parent.
        if (convertView == null) {
            view = inflater.inflate(R.layout.email_item, null);
        } else {
            view = convertView;
        }
        EmailMessage mail = visibleMessages.get(position);
        TextView tvFrom = (TextView) view.findViewById(R.id.email_from);
        TextView tvSubject = (TextView) view.findViewById(R.id.subject);
        TextView tvBody = (TextView) view.findViewById(R.id.body);
        TextView tvDate = (TextView) view.findViewById(R.id.email_date);
        ImageView ivUnread = (ImageView) view.findViewById(R.id.iv_unread);

        tvFrom.setText(mail.getSender());
        tvSubject.setText(mail.getSubject());
        tvBody.setText(mail.getBodyText());
        // A missing sent date leaves the date empty.
        tvDate.setText(mail.getSentDate() != null ? DateFormat.getDateFormat(context).format(mail.getSentDate()) : "");
        // INVISIBLE rather than GONE keeps the indicator's space in the layout.
        if (mail.isUnread()) {
            ivUnread.setVisibility(View.VISIBLE);
        } else {
            ivUnread.setVisibility(View.INVISIBLE);
        }
        // Puts the attachment icon to the right of the sender; the zero branch clears it, since a
        // recycled row may still carry it.
        if (mail.hasAttachments()) {
            tvFrom.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.email_attachment, 0);
        } else {
            tvFrom.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Marks both the unread icon and the row as selected; the row layout must be a
        // CustomLinearLayout or the cast fails.
        final boolean activated = (position == selectedPosition);
        ivUnread.setActivated(activated);

        ((CustomLinearLayout) view).setCustomSelected(activated);
        return view;
    }
}
