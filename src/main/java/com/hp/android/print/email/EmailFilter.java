/*
 * Narrows the adapter's messages by a case-insensitive substring match of the query against the
 * sender, the recipients, the subject, or all three, chosen by FilterType. performFiltering runs
 * the match over the adapter's full list and stores the lowered query. publishResults then
 * installs the matches as the adapter's visible list. filterMessage is static so that the adapter
 * can apply the same rule to a single message arriving after a filter has run.
 */
package com.hp.android.print.email;

import android.annotation.SuppressLint;
import android.widget.Filter;

import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.eprint.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EmailFilter extends Filter {
    public enum FilterType {All, From, To, Subject}

    private EmailAdapter adapter = null;
    private FilterType filterType = FilterType.All;
    /**
     * Lowered query from the last filtering run, also settable through setQuery and read by
     * addMessageFiltered; empty until one of those sets it.
     */
    private String query = "";

    EmailFilter(EmailAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns the message itself on a match and null otherwise, and callers treat non-null as
     * keep. Both sides are lowered with the default locale, so query "ab" with type From matches
     * sender "Abc", while type Subject with a null subject drops it.
     */
    static EmailMessage filterMessage(EmailMessage message, FilterType type, String query) {
        EmailMessage res = null;
        if (!StringUtils.isNullOrEmpty(query)) {
            boolean add = false;
            Locale locale = Locale.getDefault();
            String q = query.toLowerCase(locale);
            // A null sender, subject or recipient list never matches.
            switch (type) {
                case From:
                    String s = message.getSender();
                    add = (s != null && s.toLowerCase(locale).contains(q));
                    break;
                case To:
                    if (message.getRecipients() != null) {
                        for (String recipient : message.getRecipients()) {
                            if (recipient.toLowerCase(locale).contains(q)) {
                                add = true;
                                break;
                            }
                        }
                    }
                    break;
                case Subject:
                    String subject = message.getSubject();
                    add = (subject != null && subject.toLowerCase(locale).contains(q));
                    break;
                // Checks recipients first and only then the sender and subject, stopping at the
                // first hit; the default branch shares this logic.
                case All:
                default:
                    if (message.getRecipients() != null) {
                        for (String recipient : message.getRecipients()) {
                            if (recipient.toLowerCase(locale).contains(q)) {
                                add = true;
                                break;
                            }
                        }
                    }
                    if (!add) {
                        // Reuses the variables declared in the From and Subject cases, which
                        // switch scoping allows.
                        s = message.getSender();
                        subject = message.getSubject();
                        if ((s != null && s.toLowerCase(locale).contains(q))
                                || (subject != null && subject.toLowerCase(locale).contains(q))) {
                            add = true;
                        }
                    }
            }
            if (add) {
                res = message;
            }
        } else {
            // An empty query matches every message
            res = message;
        }
        return res;
    }


    FilterType getType() {
        return filterType;
    }

    void setType(FilterType type) {
        filterType = type;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    String getQuery() {
        return query;
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        // Stores the lowered text so that messages added later through addMessageFiltered are
        // matched against the same query.
        query = charSequence.toString().toLowerCase();
        String query = charSequence.toString().toLowerCase();
        FilterResults result = new FilterResults();
        // Scans the full list rather than the visible one, so each new query starts again from all
        // messages.
        List<EmailMessage> allMsgs = adapter.getAllMessages();
        int count = allMsgs.size();
        List<EmailMessage> messages = new ArrayList<EmailMessage>(count);
        for (EmailMessage message : allMsgs) {
            EmailMessage filteredMsg = filterMessage(message, filterType, query);
            if (filteredMsg != null) {
                messages.add(filteredMsg);
            }
        }
        result.values = messages;
        result.count = messages.size();
        return result;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        // Installs the matches as the visible list, then refreshes because setVisibleMessages does
        // not notify.
        adapter.setVisibleMessages((List<EmailMessage>) filterResults.values);
        adapter.notifyDataSetChanged();
    }
}
