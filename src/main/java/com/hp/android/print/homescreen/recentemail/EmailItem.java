/*
 * Wraps a fetched email message together with the provider it came from, so the recent-email list
 * can show sender, date and attachments and later open or download the message.
 */
package com.hp.android.print.homescreen.recentemail;

import com.hp.android.print.email.EmailProvider;
import com.hp.android.print.email.gmail.AttachmentInfo;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.homescreen.recent.Entity;

import java.util.ArrayList;
import java.util.Date;

public class EmailItem implements Entity {

    private EmailProvider account;

    private EmailMessage message;

    private String sender;

    private ArrayList<AttachmentInfo> attachments;

    private Date date;

    /**
     * The message must be non-null: sender, sent date and attachment list are read from it once
     * here and returned by the getters. The message itself is kept for opening the email and
     * downloading attachments. getDate drives the loader's newest-first sort and the adapter's
     * date text.
     */
    public EmailItem(EmailMessage message, EmailProvider account) {
        this.sender = message.getSender();
        this.date = message.getSentDate();
        this.attachments = message.getAttachments();
        this.account = account;
        this.message = message;
    }

    public EmailProvider getAccount() {
        return account;
    }

    public String getSender() {
        return sender;
    }

    public ArrayList<AttachmentInfo> getAttachments() {
        return attachments;
    }

    public Date getDate() {
        return date;
    }

    public EmailMessage getMessage() {
        return message;
    }

}
